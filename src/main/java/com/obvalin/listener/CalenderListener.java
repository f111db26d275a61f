/*
 * Callbacks between a calendar view and its host: picking a date, updating task counts, and asking
 * whether a date is selected.
 */
package com.obvalin.listener;

import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;

public interface CalenderListener {

    void onDateSelected(String date);

    void updateCalender(DateTasks dateTasks);

    boolean isDateSelected(DateItem dateItem);
}
