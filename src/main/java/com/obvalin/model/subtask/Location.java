/*
 * Holds an address and its coordinates as strings. A Location is filled by Gson, built from a map
 * LatLng, or rebuilt from a Parcel. getLatLng turns the stored text back into a LatLng. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An address with its coordinates, as stored in a Table location cell ({add, lat, lng}) and as
 * returned by the place search (geometry.location {lat, lng}).
 */
public class Location implements Parcelable {

    @Expose
    @SerializedName("add")
    private String add;

    @Expose
    @SerializedName("lat")
    private String lat;

    @Expose
    @SerializedName("lng")
    private String lng;

    public Location() {
    }

    public Location(String add, LatLng latLng) {
        this.add = add;
        // A null latLng leaves lat and lng null, so getLatLng on this object later returns null.
        if (latLng != null) {
            // The full double text is kept, so 12.5 becomes "12.5" and parses back to the same
            // value.
            this.lat = String.valueOf(latLng.latitude);
            this.lng = String.valueOf(latLng.longitude);
        }
    }

    /**
     * The fields are read in the order writeToParcel writes them: add, lat, then lng. Changing one
     * order without the other puts the values into the wrong fields.
     */
    protected Location(Parcel in) {
        add = in.readString();
        lat = in.readString();
        lng = in.readString();
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public String getAdd() {
        return add;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    /**
     * Null when either coordinate is missing or not a number.
     */
    public LatLng getLatLng() {
        try {
            // Trimming lets padded text such as " 12.5 " parse. A null lat or lng throws
            // NullPointerException, which the catch handles the same way as a bad number.
            return new LatLng(Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(add);
        dest.writeString(lat);
        dest.writeString(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
