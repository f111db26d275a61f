/*
 * Records one history entry of a job, with ids, type, coordinates, description, creation time and
 * extra fields all kept as strings, and passes it between Android components as a Parcelable. The
 * private parcel constructor and writeToParcel handle the same nine strings in the same order, so
 * a new field must go into both at the same position. Getters mostly return the raw fields, except
 * getId and getType, which do not hand back the stored value unchanged.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

public class TaskHistory implements Parcelable {

    public static final Creator<TaskHistory> CREATOR = new Creator<TaskHistory>() {

        @Override
        public TaskHistory createFromParcel(Parcel in) {
            return new TaskHistory(in);
        }

        @Override
        public TaskHistory[] newArray(int size) {
            return new TaskHistory[size];
        }
    };
    private String id;
    private String job_id;
    private String fleet_id;
    private String type;
    /**
     * Coordinates are stored and returned as text; nothing here parses or checks them.
     */
    private String latitude;
    private String longitude;
    private String description;
    private String creation_datetime;
    private String extra_fields;
    /**
     * Reads the nine strings in the order writeToParcel writes them; readString gives null where
     * null was written, so absent fields stay null.
     */
    private TaskHistory(Parcel parcel) {
        id = parcel.readString();
        job_id = parcel.readString();
        fleet_id = parcel.readString();
        type = parcel.readString();
        latitude = parcel.readString();
        longitude = parcel.readString();
        description = parcel.readString();
        creation_datetime = parcel.readString();
        extra_fields = parcel.readString();
    }

    public TaskHistory() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(job_id);
        dest.writeString(fleet_id);
        dest.writeString(type);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(description);
        dest.writeString(creation_datetime);
        dest.writeString(extra_fields);
    }

    public String getId() {
        // A missing id comes back as an empty string instead of null.
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        // Passes the stored type through Utils.assign instead of returning the field directly.
        return Utils.assign(type);
    }

    public void setType(String type) {
        this.type = type;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }

    public String getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }
}
