package com.obvalin.model;

/**
 * A cell of the calendar grid: the day, its task counts (if fetched) and whether it belongs to
 * the previous or next month.
 */
public class DateInfo {

    private DateItem dateItem;
    private DateTasks dateTasks;
    private boolean isExtra;

    public DateItem getDateItem() {
        return dateItem;
    }

    public void setDateItem(DateItem dateItem) {
        this.dateItem = dateItem;
    }

    public DateTasks getDateTasks() {
        return dateTasks;
    }

    public void setDateTasks(DateTasks dateTasks) {
        this.dateTasks = dateTasks;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setIsExtra(boolean isExtra) {
        this.isExtra = isExtra;
    }
}
