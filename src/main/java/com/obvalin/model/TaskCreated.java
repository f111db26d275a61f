/*
 * Holds what the agent has entered for a new task so far. The getters for the nine String fields
 * pass their values through orEmpty, so they never return null even though the setters store null
 * as given. The location and link status have no such fallback. The task type starts at NONE and
 * changes only through setTaskType, which takes the fleet's raw layout number rather than an enum
 * value, so callers pass the number straight from the fleet.
 */
package com.obvalin.model;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Constants;

/**
 * A task the agent is putting together on the create-task screen, before it is sent.
 * The type is set from the fleet's layout type: 0 and 3 pickup, 4 delivery, 1 appointment,
 * 2 field workforce.
 */
public class TaskCreated {

    private String address = "";
    private String name = "";
    /**
     * Has no default, so getLatlng returns null until setLatlng is called.
     */
    private LatLng latlng;
    private String phone = "";
    private String template_name = "";
    private String description = "";
    private String date = "";
    private String endDate = "";
    private String email = "";
    private Constants.TaskType taskType = Constants.TaskType.NONE;
    /**
     * Stays 0 until setLinkedLineStatus is called; being an int, it has no null case.
     */
    private int linkedStatus;

    /**
     * Null is replaced by "" on each read, not on write, so a field set to null still reads back
     * as "". Callers can use the result without a null check.
     */
    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public String getAddress() {
        return orEmpty(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return orEmpty(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }

    public String getPhone() {
        return orEmpty(phone);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTemplate_name() {
        return orEmpty(template_name);
    }

    public void setTemplate_name(String template_name) {
        this.template_name = template_name;
    }

    public String getDescription() {
        return orEmpty(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Start time ("yyyy-MM-dd HH:mm:ss"), or "" when none was picked.
     */
    public String getDate() {
        return orEmpty(date);
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * End time ("yyyy-MM-dd HH:mm:ss"), or "" when none was picked.
     */
    public String getEndDate() {
        return orEmpty(endDate);
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEmail() {
        return orEmpty(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Constants.TaskType getTaskType() {
        return taskType;
    }

    /**
     * The layout number is mapped case by case. For example, setTaskType(3) gives PICK_UP, the
     * same as 0. An unlisted value such as 5 or -1 falls to NONE and overwrites any type set
     * earlier.
     */
    public void setTaskType(int layoutType) {
        switch (layoutType) {
            case 0:
            case 3:
                taskType = Constants.TaskType.PICK_UP;
                break;
            case 4:
                taskType = Constants.TaskType.DELIVERY;
                break;
            case 1:
                taskType = Constants.TaskType.APPOINTMENT;
                break;
            case 2:
                taskType = Constants.TaskType.MOBILE_WORKFORCE;
                break;
            default:
                taskType = Constants.TaskType.NONE;
                break;
        }
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * Stores the value unchanged in linkedStatus, which getLinkedStatus returns.
     */
    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }
}
