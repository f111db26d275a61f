package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * Status history of a cached task. Only cleared (queried by field name taskId); nothing writes it.
 */
public class RealmTaskStatuses extends RealmObject {

    private String taskId;

    private int status;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
