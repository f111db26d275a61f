/*
 * Holds one side menu entry's icon, name and type strings plus a nested Functionalize object, and
 * moves the entry between Android components as a Parcelable.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sidemenu model class holds the information of sidemenu like icon, label etc.
 */

public class SideMenuItem implements Parcelable {

    private String icon;

    private String name;

    private String type;

    private Functionalize functionalize;

    private SideMenuItem(Parcel in) {
        this.icon = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        // The Functionalize class loader is passed so the nested Parcelable can be created; it is
        // written last in writeToParcel, so it is read last here.
        this.functionalize = in.readParcelable(Functionalize.class.getClassLoader());
    }

    @Override
    public String toString() {
        // Lists all four fields for debugging; functionalize appears through its own toString.
        return "ClassPojo [icon = " + icon + ", name = " + name + ", type = " + type + ", functionalize = " + functionalize + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.icon);
        dest.writeString(this.name);
        dest.writeString(this.type);
        // The flags given to this method are passed on to the nested object's writeToParcel.
        dest.writeParcelable(this.functionalize, flags);
    }

    public static final Parcelable.Creator<SideMenuItem> CREATOR = new Creator<SideMenuItem>() {
        public SideMenuItem createFromParcel(Parcel in) {
            return new SideMenuItem(in);
        }

        public SideMenuItem[] newArray(int size) {
            return new SideMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
