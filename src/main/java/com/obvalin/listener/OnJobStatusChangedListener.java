/*
 * Hands a task's accept-or-decline choice and its list position to the host.
 */
package com.obvalin.listener;

import com.obvalin.model.NewTask;

public interface OnJobStatusChangedListener {

    void changeJobStatus(boolean isAccept, NewTask task, int position);
}
