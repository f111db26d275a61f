/*
 * Pairs an integer right type with its text and moves the pair between Android components as a
 * Parcelable.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rights implements Parcelable{

    private int right_type;

    private String right_text;

    /**
     * Private, so code outside the class obtains instances through CREATOR; the int is read before
     * the string, matching writeToParcel.
     */
    private Rights(Parcel in) {
        right_type = in.readInt();
        right_text = in.readString();
    }

    public static final Creator<Rights> CREATOR = new Creator<Rights>() {
        @Override
        public Rights createFromParcel(Parcel in) {
            return new Rights(in);
        }

        @Override
        public Rights[] newArray(int size) {
            return new Rights[size];
        }
    };

    public int getRightType() {
        return right_type;
    }

    public String getRightText() {
        return right_text;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(right_type);
        parcel.writeString(right_text);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
