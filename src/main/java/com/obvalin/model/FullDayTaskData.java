/*
 * Plain holder for a day's tasks grouped into lists, route polylines, grouped new tasks, routed
 * tasks and a new-task count. It has no setters, so each getter returns null, or 0 for the count,
 * until the fields are filled.
 */
package com.obvalin.model;

import java.util.ArrayList;
import java.util.List;

public class FullDayTaskData {

	private List<List<Task>> tasks = null;
	private ArrayList<String> polylines = null;
	private List<List<NewTask>> new_tasks = null;
	private List<List<Task>> routed_tasks = null;
	private int total_new_task_count = 0;


	/**
	 * Returns the tasks field; the name does not match it.
	 */
	public List<List<Task>> getData() {
		return tasks;
	}

	public ArrayList<String> getPolylines() {
		return polylines;
	}

	public List<List<NewTask>> getNewTasks() {
		return new_tasks;
	}

	public int getNewTaskCount() {
		return total_new_task_count;
	}

	public List<List<Task>> getRouted_tasks() {
		return routed_tasks;
	}
}
