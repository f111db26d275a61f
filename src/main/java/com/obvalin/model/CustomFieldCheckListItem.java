/*
 * A Parcelable checklist entry with an id, the item text and a check flag stored as a string.
 * CustomField parses lists of these from JSON to decide whether a Checklist field has any ticked
 * item. Parcel order is id, value, check in both directions.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomFieldCheckListItem implements Parcelable {
    public static final Creator<CustomFieldCheckListItem> CREATOR = new Creator<CustomFieldCheckListItem>() {
        @Override
        public CustomFieldCheckListItem createFromParcel(Parcel in) {
            return new CustomFieldCheckListItem(in);
        }

        @Override
        public CustomFieldCheckListItem[] newArray(int size) {
            return new CustomFieldCheckListItem[size];
        }
    };
    private String value;
    private String check;

    private String id;

    private CustomFieldCheckListItem(Parcel in) {
        id = in.readString();
        value = in.readString();
        check = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the text "true", in any letter case, counts as checked; null, "1" or "yes" all give
     * false.
     */
    public boolean getCheck() {
        return "true".equalsIgnoreCase(check);
    }

    public void setCheck(String check) {
        this.check = check;
    }

    @Override
    public String toString() {
        return "id: " + id + ", value: " + value + ", check: " + check;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(id);
        dest.writeString(value);
        dest.writeString(check);
    }
}
