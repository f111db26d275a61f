// Stand-in for play-services-tasks (Google Play services / Firebase can't run here): failure callback.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
