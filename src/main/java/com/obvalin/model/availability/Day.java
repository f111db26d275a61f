/*
 * One calendar day of availability. Its time, blocked flag and slot list come from JSON through
 * Gson names. Three further booleans (edit, view and status changed) carry no serialized name and
 * default to false until the setters change them.
 */
package com.obvalin.model.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Day implements Serializable, Cloneable {
    @SerializedName("date_time")
    @Expose
    private String dateTime;

    @SerializedName("is_day_blocked")
    @Expose
    private int isDayBlocked;

    @SerializedName("slots")
    @Expose
    private ArrayList<Slot> slots = new ArrayList<>();

    private boolean isEdit, isView, isAvailableStatusChanged;

    @Override
    public String toString() {
        // Prints only the slots, not the date or any of the flags.
        return "Day{" +
                "slots=" + slots +
                '}';
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same slots list and Slot objects.
     * A slot edited through one Day shows in both unless the copy gets a new list through
     * setSlots.
     */
    @Override
    public Day clone() throws CloneNotSupportedException {
        return (Day) super.clone();
    }
    /**
     * @return The isDayBlocked
     */
    public boolean getIsDayBlocked() {
        // The JSON stores the blocked flag as an int, and only 1 reads as blocked.
        return isDayBlocked == 1;
    }

    /**
     * @param isDayBlocked The is_day_blocked
     */
    public void setIsDayBlocked(int isDayBlocked) {
        this.isDayBlocked = isDayBlocked;
    }

    /**
     * @return The dateTime
     */
    public String getDateTime() {
        return dateTime;
    }

    /**
     * @return The slots
     */
    public ArrayList<Slot> getSlots() {
        return slots;
    }

    /**
     * @param slots The slots
     */
    public void setSlots(ArrayList<Slot> slots) {
        this.slots = slots;
    }

    public void setAvailableStatusChanged(boolean availableStatusChanged) {
        // This flag is set only from outside; nothing in this class updates it when the status of
        // a slot changes.
        isAvailableStatusChanged = availableStatusChanged;
    }

    public boolean isAvailableStatusChanged() {
        return isAvailableStatusChanged;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public boolean isView() {
        return isView;
    }

    public void setView(boolean view) {
        isView = view;
    }
}
