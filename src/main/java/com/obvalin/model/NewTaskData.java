package com.obvalin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The tasks offered to the agent and not yet answered, grouped by pickup-delivery relationship.
 */
public class NewTaskData {

    @SerializedName("new_tasks")
    @Expose
    private List<List<NewTask>> newTasks;

    public List<List<NewTask>> getNewTasks() {
        return newTasks;
    }

    public void setNewTasks(List<List<NewTask>> newTasks) {
        this.newTasks = newTasks;
    }
}
