/*
 * Describes one optional field: its label, whether it is shown, whether it is required, and
 * whether a distance check applies. Flags stored as strings count as on only when Utils.toInt
 * gives 1. The Parcel constructor reads the four fields in the same order writeToParcel writes
 * them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

public class AppOptionalField implements Parcelable {
    public static final Creator<AppOptionalField> CREATOR = new Creator<AppOptionalField>() {
        @Override
        public AppOptionalField createFromParcel(Parcel in) {
            return new AppOptionalField(in);
        }

        @Override
        public AppOptionalField[] newArray(int size) {
            return new AppOptionalField[size];
        }
    };
    private String label;
    private String value;
    private String required;
    /**
     * The only constructor replaces this initial 1 with the value from the Parcel;
     * setDistanceCheckEnabled can change it afterwards.
     */
    private int distanceCheckEnabled = 1;

    /**
     * Private, so code in other classes gets instances only through CREATOR.
     */
    private AppOptionalField(Parcel in) {
        label = in.readString();
        value = in.readString();
        required = in.readString();
        distanceCheckEnabled = in.readInt();
    }

    /**
     * "1" means shown; "0", "2" or any other parsed value means hidden.
     */
    public boolean isShow() {
        return Utils.toInt(value) == 1;
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    public String getRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(required);
        dest.writeInt(distanceCheckEnabled);
    }

    /**
     * Only exactly 1 enables the check; 0 or any other int turns it off.
     */
    public boolean getDistanceCheckEnabled() {
        return distanceCheckEnabled == 1;
    }

    public void setDistanceCheckEnabled(int distanceCheckEnabled) {
        this.distanceCheckEnabled = distanceCheckEnabled;
    }
}
