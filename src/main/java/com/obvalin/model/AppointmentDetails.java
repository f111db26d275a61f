/*
 * Holds one appointment record as strings (image, coordinates, field data id, notes and creation
 * time) plus two upload-state flags, and carries all of them through a Parcel. No getters or
 * setters are defined, so the values are read only through the Parcel.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppointmentDetails implements Parcelable {

    /**
     * Android looks up this static CREATOR field to rebuild instances; it hands each Parcel to the
     * private constructor.
     */
    public static Creator<AppointmentDetails> CREATOR = new Creator<AppointmentDetails>() {
        @Override
        public AppointmentDetails createFromParcel(Parcel source) {
            return new AppointmentDetails(source);
        }

        @Override
        public AppointmentDetails[] newArray(int size) {
            return new AppointmentDetails[size];
        }
    };
    private String image;

    private String longitude;
    private String appointment_field_data_id;

    private String latitude;

    private String notes;

    private String creation_datetime;

    /**
     * transient keeps the flag out of Java serialization and out of Gson by default, yet the
     * Parcel methods still carry it as an explicit byte.
     */
    private transient boolean isUploadable;

    private transient boolean isUploading;

    /**
     * Field order must match writeToParcel exactly, because Parcel values carry no names.
     */
    private AppointmentDetails(Parcel in) {
        this.image = in.readString();
        this.longitude = in.readString();
        this.appointment_field_data_id = in.readString();
        this.latitude = in.readString();
        this.notes = in.readString();
        this.creation_datetime = in.readString();
        // Each flag is read from one byte, where 1 means true.
        this.isUploadable = in.readByte() == 1;
        this.isUploading = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.longitude);
        dest.writeString(this.appointment_field_data_id);
        dest.writeString(this.latitude);
        dest.writeString(this.notes);
        dest.writeString(this.creation_datetime);
        dest.writeByte((byte) (isUploadable ? 1 : 0));
        dest.writeByte((byte) (isUploading ? 1 : 0));
    }


}
