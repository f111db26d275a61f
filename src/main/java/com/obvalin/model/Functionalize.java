/*
 * Parcelable holding three strings: an internal functionality name, a target and a URL. They are
 * read and written in that same order. There are no getters, so toString is the only view of the
 * values here.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Functionalize implements Parcelable {
    private String internal_functionality;

    private String target;

    private String url;

    private Functionalize(Parcel in) {
        internal_functionality = in.readString();
        target = in.readString();
        url = in.readString();
    }

    public static final Creator<Functionalize> CREATOR = new Creator<Functionalize>() {
        @Override
        public Functionalize createFromParcel(Parcel in) {
            return new Functionalize(in);
        }

        @Override
        public Functionalize[] newArray(int size) {
            return new Functionalize[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(internal_functionality);
        dest.writeString(target);
        dest.writeString(url);
    }

    @Override
    public String toString() {
        // Gives e.g. "ClassPojo [internal_functionality = x, target = y, url = z]", and null
        // fields print as "null".
        return "ClassPojo [internal_functionality = " + internal_functionality + ", target = " + target + ", url = " + url + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
