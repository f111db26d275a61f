// Stand-in for play-services-basement (Google Play services / Firebase can't run here): availability result codes.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
