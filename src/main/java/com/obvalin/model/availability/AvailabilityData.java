/*
 * Availability payload for one user, read by Gson: a username, an edit status and a list of days,
 * where each day carries its own slots.
 */
package com.obvalin.model.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AvailabilityData implements Serializable {
    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("fleet_calendar__edit_status")
    @Expose
    private int editStatus;

    @SerializedName("days")
    @Expose
    private List<Day> days = new ArrayList<>();

    /**
     * @return The days
     */
    public List<Day> getDays() {
        return days;
    }

    /**
     * Only the exact JSON value 1 counts as editable; 0 or any other number reads as false.
     */
    public boolean isEdit() {
        return editStatus == 1;
    }

    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }
}
