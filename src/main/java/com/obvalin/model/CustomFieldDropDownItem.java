/*
 * Parcelable option with an id and a display value. CREATOR rebuilds an option by reading the two
 * strings in the order writeToParcel writes them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a dropdown custom field.
 */
public class CustomFieldDropDownItem implements Parcelable {

    public static final Creator<CustomFieldDropDownItem> CREATOR = new Creator<CustomFieldDropDownItem>() {
        @Override
        public CustomFieldDropDownItem createFromParcel(Parcel in) {
            return new CustomFieldDropDownItem(in);
        }

        @Override
        public CustomFieldDropDownItem[] newArray(int size) {
            return new CustomFieldDropDownItem[size];
        }
    };

    private String id;
    private String value;

    /**
     * Reads id and then value; this must stay in step with writeToParcel, or the two fields come
     * back swapped.
     */
    protected CustomFieldDropDownItem(Parcel in) {
        id = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the display value, so anything that renders toString(), such as ArrayAdapter's
     * default rows, shows the option text; it may be null.
     */
    @Override
    public String toString() {
        return value;
    }
}
