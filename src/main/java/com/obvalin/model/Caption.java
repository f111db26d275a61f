/*
 * Holds an image URL and its caption text as an Android Parcelable, so instances can travel in
 * Bundles and Intents. The private constructor is reached only through CREATOR.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Caption implements Parcelable {
    public static final Creator<Caption> CREATOR = new Creator<Caption>() {
        @Override
        public Caption createFromParcel(Parcel in) {
            return new Caption(in);
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };
    private String image_url, caption_data;

    /**
     * Reads the strings in the same order writeToParcel writes them. Parcel values are positional,
     * so swapping either side would mix up the URL and the caption.
     */
    private Caption(Parcel in) {
        image_url = in.readString();
        caption_data = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_url);
        dest.writeString(caption_data);
    }

    public String getImage_url() {
        return image_url;
    }

    public String getCaption_data() {
        return caption_data;
    }
}
