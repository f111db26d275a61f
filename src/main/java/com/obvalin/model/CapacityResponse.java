/*
 * Holds the capacity records of a response, which Gson fills from the JSON key "data", on top of
 * the shared BaseResponse type.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.BaseResponse;

import java.util.List;

public class CapacityResponse extends BaseResponse implements Parcelable {
    public static final Creator<CapacityResponse> CREATOR = new Creator<CapacityResponse>() {
        @Override
        public CapacityResponse createFromParcel(Parcel in) {
            return new CapacityResponse(in);
        }

        @Override
        public CapacityResponse[] newArray(int size) {
            return new CapacityResponse[size];
        }
    };
    @SerializedName("data")
    private List<CapacityDataItem> data;

    protected CapacityResponse(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Returns the list as Gson set it, or null when the response has no "data" key.
     */
    public List<CapacityDataItem> getData() {
        return data;
    }
}
