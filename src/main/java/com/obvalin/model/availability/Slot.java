/*
 * One time slot within a Day. It is read from JSON as a timing string and an integer availability
 * status, and the setter can change that status later.
 */
package com.obvalin.model.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Slot implements Serializable {
    @SerializedName("available_status")
    @Expose
    private int availableStatus;

    /**
     * The JSON key is spelled slot_timming, and the annotation must keep that exact spelling or
     * Gson leaves this field null.
     */
    @SerializedName("slot_timming")
    @Expose
    private String slotTimming;

    /**
     * @return The slotTimming
     */
    public String getSlotTimming() {
        return slotTimming;
    }

    /**
     * @return The availableStatus
     */
    public int getAvailableStatus() {
        return availableStatus;
    }

    /**
     * @param availableStatus The available_status
     */
    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }
}
