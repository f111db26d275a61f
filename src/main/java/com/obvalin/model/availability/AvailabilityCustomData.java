/*
 * Holds either one availability status or a nested list of entries of the same type. Each
 * constructor sets only one of the two fields, so the status stays 0 or the list stays empty.
 */
package com.obvalin.model.availability;

import java.util.ArrayList;

public class AvailabilityCustomData {

    private int availableStatus;
    private ArrayList<AvailabilityCustomData> availabilityCustomDatas = new ArrayList<>();

    public AvailabilityCustomData(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    public AvailabilityCustomData(ArrayList<AvailabilityCustomData> availabilityCustomDatas) {
        this.availabilityCustomDatas = availabilityCustomDatas;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public ArrayList<AvailabilityCustomData> getAvailabilityCustomDatas() {
        return availabilityCustomDatas;
    }
}
