/*
 * Holds an access key id and a secret key id and moves them between Android components as a
 * Parcelable.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rekognition implements Parcelable {
    private String access_key_id;
    private String secret_access_key_id;

    /**
     * Reads the two strings in the order writeToParcel writes them; being protected, it is reached
     * from other packages only through CREATOR or a subclass.
     */
    protected Rekognition(Parcel in) {
        access_key_id = in.readString();
        secret_access_key_id = in.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_key_id);
        dest.writeString(secret_access_key_id);
    }
    public String getAccess_key_id() {
        return access_key_id;
    }

    public String getSecret_access_key_id() {
        return secret_access_key_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this static field by name to rebuild instances from a parcel.
     */
    public static final Creator<Rekognition> CREATOR = new Creator<Rekognition>() {
        @Override
        public Rekognition createFromParcel(Parcel in) {
            return new Rekognition(in);
        }

        @Override
        public Rekognition[] newArray(int size) {
            return new Rekognition[size];
        }
    };
}
