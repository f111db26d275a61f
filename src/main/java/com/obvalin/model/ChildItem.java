/*
 * A Parcelable record that pairs an int id and a string value with a nested list of CustomField
 * entries. CustomField holds a list of these under "child_items", so parceling recurses back and
 * forth through both types.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChildItem implements Parcelable {
    private int id;
    private String value;
    private ArrayList<CustomField> items;

    protected ChildItem(Parcel in) {
        id = in.readInt();
        value = in.readString();
        // Builds the list with CustomField.CREATOR. This must stay third to match writeTypedList
        // in writeToParcel; a null list written there reads back as null, not as an empty list.
        items = in.createTypedArrayList(CustomField.CREATOR);
    }

    public static final Creator<ChildItem> CREATOR = new Creator<ChildItem>() {
        @Override
        public ChildItem createFromParcel(Parcel in) {
            return new ChildItem(in);
        }

        @Override
        public ChildItem[] newArray(int size) {
            return new ChildItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<CustomField> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(value);
        dest.writeTypedList(items);
    }
}
