/*
 * Parcelable record of an acknowledged image whose id, image, notes, coordinates, timestamps and
 * acknowledge type are all kept as strings; its private constructor means instances come only from
 * a Parcel through CREATOR.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AcknowledgedImage implements Parcelable {

    private String creation_datetime;
    private String longitude;
    private String latitude;
    private String notes;
    private String image;
    private String jobs_image_id;
    private String datetime;
    private String acknowledge_type;

    /**
     * Read order differs from the field declaration order but matches writeToParcel, which is what
     * matters; both methods must stay aligned.
     */
    private AcknowledgedImage(Parcel in) {
        creation_datetime = in.readString();
        image = in.readString();
        jobs_image_id = in.readString();
        longitude = in.readString();
        latitude = in.readString();
        datetime = in.readString();
        notes = in.readString();
        acknowledge_type = in.readString();
    }

    public static Creator<AcknowledgedImage> CREATOR = new Creator<AcknowledgedImage>() {
        @Override
        public AcknowledgedImage createFromParcel(Parcel in) {
            return new AcknowledgedImage(in);
        }

        @Override
        public AcknowledgedImage[] newArray(int size) {
            return new AcknowledgedImage[size];
        }
    };

    /**
     * Every field is written as a string, so coordinates stay text, and a null field is read back
     * as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(creation_datetime);
        dest.writeString(image);
        dest.writeString(jobs_image_id);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(datetime);
        dest.writeString(notes);
        dest.writeString(acknowledge_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
