// Stand-in for firebase-iid (Google Play services / Firebase can't run here): the instance ID token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
