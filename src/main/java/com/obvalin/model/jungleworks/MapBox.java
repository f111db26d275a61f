/*
 * Wraps a single Mapbox access token, which travels inside MapConfig as one parcelled string.
 */
package com.obvalin.model.jungleworks;

import android.os.Parcel;
import android.os.Parcelable;

public class MapBox implements Parcelable {
    public static final Creator<MapBox> CREATOR = new Creator<MapBox>() {
        @Override
        public MapBox createFromParcel(Parcel in) {
            return new MapBox(in);
        }

        @Override
        public MapBox[] newArray(int size) {
            return new MapBox[size];
        }
    };
    private String access_token;

    protected MapBox(Parcel in) {
        // Reads the one string that writeToParcel writes. A null token round-trips as null, so
        // getAccessToken may return null.
        access_token = in.readString();
    }

    public String getAccessToken() {
        return access_token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
