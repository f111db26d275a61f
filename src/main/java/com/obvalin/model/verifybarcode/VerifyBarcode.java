/*
 * Wraps a list of Datum entries that Gson reads from the JSON key data. It passes that list
 * between Android components as a Parcelable, writing and reading it as one parcel value.
 */
package com.obvalin.model.verifybarcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VerifyBarcode implements Parcelable {

    @Expose
    @SerializedName("data")
    private List<Datum> data = null;
    public final static Parcelable.Creator<VerifyBarcode> CREATOR = new Creator<VerifyBarcode>() {


        @SuppressWarnings({
                "unchecked"
        })
        public VerifyBarcode createFromParcel(Parcel in) {
            return new VerifyBarcode(in);
        }

        public VerifyBarcode[] newArray(int size) {
            return (new VerifyBarcode[size]);
        }

    };

    /**
     * This constructor always starts from a fresh ArrayList, so an unparcelled instance has a
     * non-null list. The no-arg constructor leaves the list null until setData is called.
     */
    protected VerifyBarcode(Parcel in) {
        this.data = new ArrayList<>();
        in.readList(this.data, (Datum.class.getClassLoader()));
    }

    public VerifyBarcode() {
    }

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(data);
    }

}
