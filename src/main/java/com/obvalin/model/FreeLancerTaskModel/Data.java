/*
 * Wraps a response's freelancer task list; getFreelancerTasks returns a fresh empty list rather
 * than null when the key is absent.
 */
package com.obvalin.model.FreeLancerTaskModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Data {

    @SerializedName("freelancer_tasks")
    @Expose
    private List<FreelancerTask> freelancerTasks;

    public List<FreelancerTask> getFreelancerTasks() {
        return freelancerTasks == null ? new ArrayList<>() : freelancerTasks;
    }
}
