/*
 * Carries three string values as a Parcelable. CREATOR rebuilds an instance from a Parcel, and
 * writeToParcel writes it back in the same order: first, second, third. The Parcel constructor is
 * package-private, so only CREATOR or code in this package can build one directly.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckerDocumentUrl implements Parcelable {
    public static final Creator<CheckerDocumentUrl> CREATOR = new Creator<CheckerDocumentUrl>() {
        @Override
        public CheckerDocumentUrl createFromParcel(Parcel in) {
            return new CheckerDocumentUrl(in);
        }

        @Override
        public CheckerDocumentUrl[] newArray(int size) {
            return new CheckerDocumentUrl[size];
        }
    };
    private String first;
    private String second;
    private String third;

    /**
     * Parcel strings have no keys, so this read order must match writeToParcel exactly; reordering
     * either side silently shifts the values.
     */
    CheckerDocumentUrl(Parcel in) {
        first = in.readString();
        second = in.readString();
        third = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
        dest.writeString(third);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
