// Stand-in for play-services-tasks (Google Play services / Firebase can't run here): completion callback.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
