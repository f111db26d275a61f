package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task cached for offline use. Queried by field name: taskId, isPending, date.
 */
public class RealmTask extends RealmObject {

    private String taskId;

    /**
     * The whole task as JSON (Task.toString()).
     */
    private String task;

    /**
     * True when the task was changed offline and still has to be synced.
     */
    private boolean isPending;

    private String pickupDeliveryRelationship;

    private String date;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public String getPickupDeliveryRelationship() {
        return pickupDeliveryRelationship;
    }

    public void setPickupDeliveryRelationship(String pickupDeliveryRelationship) {
        this.pickupDeliveryRelationship = pickupDeliveryRelationship;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
