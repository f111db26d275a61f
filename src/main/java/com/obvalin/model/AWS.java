/*
 * Parcelable holder for access key id, secret key, an S3 base URL and a nested Rekognition object,
 * rebuilt from a Parcel through CREATOR.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AWS implements Parcelable {

    private String aws_access_key_id, aws_secret_key, s3_base_url;

    /**
     * Final and assigned only in the Parcel constructor.
     */
    private final Rekognition rekognition;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts every later field.
     */
    protected AWS(Parcel in) {
        aws_access_key_id = in.readString();
        aws_secret_key = in.readString();
        s3_base_url = in.readString();
        // The nested object is read with its own class loader; a null written by writeParcelable
        // is read back as null.
        rekognition = in.readParcelable(Rekognition.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aws_access_key_id);
        dest.writeString(aws_secret_key);
        dest.writeString(s3_base_url);
        dest.writeParcelable(rekognition, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AWS> CREATOR = new Creator<AWS>() {
        @Override
        public AWS createFromParcel(Parcel in) {
            return new AWS(in);
        }

        @Override
        public AWS[] newArray(int size) {
            return new AWS[size];
        }
    };

    public String getAws_access_key_id() {
        return aws_access_key_id;
    }

    public String getAws_secret_key() {
        return aws_secret_key;
    }

    public String getS3BaseUrl() {
        return s3_base_url;
    }

    public Rekognition getRekognition() {
        return rekognition;
    }
}
