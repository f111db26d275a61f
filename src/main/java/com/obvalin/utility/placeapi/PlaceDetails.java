/*
 * Place-details reply that can travel between Android components as a Parcelable. Only data is
 * written and read, so fields inherited from BaseResponse are not carried in the Parcel and are
 * lost when an instance is rebuilt from it.
 */
package com.obvalin.utility.placeapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.retrofit2.BaseResponse;

public class PlaceDetails extends BaseResponse implements Parcelable {

    private Data data;
    public static final Creator<PlaceDetails> CREATOR = new Creator<PlaceDetails>() {
        @Override
        public PlaceDetails createFromParcel(Parcel in) {
            return new PlaceDetails(in);
        }

        @Override
        public PlaceDetails[] newArray(int size) {
            return new PlaceDetails[size];
        }
    };

    protected PlaceDetails(Parcel in) {
        // Must mirror writeToParcel; data is the single entry in the Parcel.
        data = in.readParcelable(Data.class.getClassLoader());
    }

    public Data getResultData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
    }
}
