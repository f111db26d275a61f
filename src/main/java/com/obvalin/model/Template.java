/*
 * Pairs a template name with a selection flag stored as text and parcels both in that order; the
 * only declared constructor is the private parcel one, so instances come through CREATOR.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

public class Template implements Parcelable {

    private String templateName;
    private String isSelected;

    private Template(Parcel parcel) {
        templateName = parcel.readString();
        isSelected = parcel.readString();
    }

    public String getTemplateName() {
        return templateName;
    }

    public Integer getIsSelected() {
        // A null flag reads as 0; any other text is converted by Utils.toInt.
        return isSelected == null ? (Integer) 0 : Utils.toInt(isSelected);
    }

    public void setIsSelected(Integer isSelected) {
        // Stored as text; passing null stores the string "null", which is not null, so
        // getIsSelected then hands it to Utils.toInt instead of returning 0.
        this.isSelected = String.valueOf(isSelected);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateName);
        dest.writeString(isSelected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel source) {
            return new Template(source);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
}
