/*
 * Holds one item of a barcode check: the expected code, its label, a verified flag and the code
 * the agent scanned. The flag and the scanned code have setters so the scan result can be recorded
 * on the item. It is Parcelable so items can be handed between screens, and the Parcel constructor
 * must read fields in the order writeToParcel writes them.
 */
package com.obvalin.model.verifybarcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum implements Parcelable {

    /**
     * The barcode expected for this item.
     */
    @Expose
    @SerializedName("data")
    private String data;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    /**
     * 1 once the agent has scanned the matching barcode.
     */
    @Expose
    @SerializedName("is_verified")
    private int isVerified;

    /**
     * The barcode the agent scanned.
     */
    @Expose
    @SerializedName("fleet_data")
    private String fleetData;

    public final static Parcelable.Creator<Datum> CREATOR = new Creator<Datum>() {
        public Datum createFromParcel(Parcel in) {
            return new Datum(in);
        }

        public Datum[] newArray(int size) {
            return (new Datum[size]);
        }
    };

    public Datum() {
    }

    /**
     * The read order data, displayName, isVerified, fleetData must match writeToParcel exactly, or
     * the values land in the wrong fields.
     */
    protected Datum(Parcel in) {
        data = in.readString();
        displayName = in.readString();
        isVerified = in.readInt();
        fleetData = in.readString();
    }

    public String getData() {
        // Returns an empty string for null, so comparing against a scanned code needs no null
        // check.
        return data == null ? "" : data;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }

    public String getFleetData() {
        return fleetData;
    }

    public void setFleetData(String fleetData) {
        this.fleetData = fleetData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
        dest.writeString(displayName);
        dest.writeInt(isVerified);
        dest.writeString(fleetData);
    }
}
