/*
 * Package-private mutable holder grouping a list of parent tasks, the current task and a flag for
 * whether any task is in progress; it sets nothing itself, so callers must keep the three
 * consistent.
 */
package com.obvalin.model;

import java.util.ArrayList;

class TaskBundle {

    private ArrayList<Task> parentTaskList;
    private boolean isAnyTaskInProgress;
    private Task currentTask;

    public ArrayList<Task> getParentTaskList() {
        return parentTaskList;
    }

    public void setParentTaskList(ArrayList<Task> parentTaskList) {
        this.parentTaskList = parentTaskList;
    }

    public boolean isAnyTaskInProgress() {
        return isAnyTaskInProgress;
    }

    public void setAnyTaskInProgress(boolean isAnyTaskInProgress) {
        this.isAnyTaskInProgress = isAnyTaskInProgress;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }
}
