/*
 * Maps one capacity record from JSON onto camel-case fields using Gson @SerializedName keys, and
 * carries all seven fields through a Parcel. Only available and total capacity have getters.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CapacityDataItem implements Parcelable {
    public static final Creator<CapacityDataItem> CREATOR = new Creator<CapacityDataItem>() {
        @Override
        public CapacityDataItem createFromParcel(Parcel in) {
            return new CapacityDataItem(in);
        }

        @Override
        public CapacityDataItem[] newArray(int size) {
            return new CapacityDataItem[size];
        }
    };
    @SerializedName("creation_datetime")
    private String creationDatetime;
    @SerializedName("id")
    private int id;
    @SerializedName("fleet_id")
    private int fleetId;
    @SerializedName("updation_datetime")
    private String updationDatetime;
    /**
     * Gson fills these from available_capacity and total_capacity; an absent key leaves the int at
     * 0.
     */
    @SerializedName("available_capacity")
    private int availableCapacity;
    @SerializedName("total_capacity")
    private int totalCapacity;
    @SerializedName("capacity")
    private int capacity;

    /**
     * Strings and ints are read in the same interleaved order writeToParcel writes them; reading
     * them in a different order would put values into the wrong fields.
     */
    protected CapacityDataItem(Parcel in) {
        creationDatetime = in.readString();
        id = in.readInt();
        fleetId = in.readInt();
        updationDatetime = in.readString();
        availableCapacity = in.readInt();
        totalCapacity = in.readInt();
        capacity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(creationDatetime);
        dest.writeInt(id);
        dest.writeInt(fleetId);
        dest.writeString(updationDatetime);
        dest.writeInt(availableCapacity);
        dest.writeInt(totalCapacity);
        dest.writeInt(capacity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAvailableCapacity() {
        return availableCapacity;
    }

    public int getTotalCapacity() {
        return totalCapacity;
    }
}
