/*
 * Holds one offline status change as a Realm object, kept until the task syncs. Realm persists
 * each field. The time and coordinates are stored as text.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task status change made offline, replayed when the task syncs. Queried by field name: jobId.
 */
public class PendingActions extends RealmObject {

    /**
     * No primary key is declared, so more than one row may carry the same jobId. A query by jobId
     * can return several rows.
     */
    private String jobId;

    /**
     * The Constants.TaskStatus value the agent moved the task to.
     */
    private int intendedStatus;

    private String reason;

    /**
     * Kept as text, not a date type, so parsing it is left to the code that reads the row.
     */
    private String timeStamp;

    /**
     * Latitude and longitude are text rather than numbers, and either may be null if never set.
     */
    private String latitude;

    private String longitude;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getIntendedStatus() {
        return intendedStatus;
    }

    public void setIntendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
