/*
 * Carries a popup's title, text, version, link and force flag between Android components as a
 * Parcelable, keeping every value as a string.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Popup implements Parcelable {

    private String title;
    private String text;
    private String cur_version;
    private String app_url;
    private String is_force;


    /**
     * Reads the five strings in the same order writeToParcel writes them; changing only one of the
     * two orders scrambles the values.
     */
    public Popup(Parcel in) {
        title = in.readString();
        text = in.readString();
        cur_version = in.readString();
        app_url = in.readString();
        is_force = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances from a parcel.
     */
    public static Creator<Popup> CREATOR = new Creator<Popup>() {
        public Popup createFromParcel(Parcel in) {
            return new Popup(in);
        }

        public Popup[] newArray(int size) {
            return new Popup[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getApp_url() {
        return app_url;
    }

    /**
     * Returned as the raw string; turning it into a flag is left to the caller.
     */
    public String getIs_force() {
        return is_force;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(text);
        parcel.writeString(cur_version);
        parcel.writeString(app_url);
        parcel.writeString(is_force);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
