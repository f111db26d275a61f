/*
 * Pairs a menu name with a URL and passes them through a Parcel. The only constructor is private
 * and reads from a Parcel, so in this code instances come only from CREATOR. Equality compares
 * both strings and treats two nulls as equal, and the getters turn null into an empty string.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DynamicMenuOptions implements Parcelable {

    private String name;

    private String url;

    /**
     * Reads name then url, matching the order writeToParcel writes them.
     */
    private DynamicMenuOptions(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public static Creator<DynamicMenuOptions> CREATOR = new Creator<DynamicMenuOptions>() {
        @Override
        public DynamicMenuOptions createFromParcel(Parcel in) {
            return new DynamicMenuOptions(in);
        }

        @Override
        public DynamicMenuOptions[] newArray(int size) {
            return new DynamicMenuOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }

    @Override
    public boolean equals(Object obj) {
        // A field matches when both sides are null or equal by String.equals. A null argument or
        // any other type gives false.
        return obj instanceof DynamicMenuOptions
                && (name == null ? ((DynamicMenuOptions)obj).name == null : name.equals(((DynamicMenuOptions)obj).name))
                && (url == null ? ((DynamicMenuOptions)obj).url == null : url.equals(((DynamicMenuOptions)obj).url));
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
