/*
 * Holds a postal address within the KYC data. Gson reads it from the keys city, line1, line2,
 * postal_code and state, and Parcelable lets it be passed between components. Every getter returns
 * the raw field, so any key missing from the JSON reads back as null.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address implements Parcelable {

    @SerializedName("city")
    @Expose
    private String city;

    @SerializedName("line1")
    @Expose
    private String line1;

    @SerializedName("line2")
    @Expose
    private String line2;

    @SerializedName("postal_code")
    @Expose
    private String postalCode;

    @SerializedName("state")
    @Expose
    private String state;

    /**
     * Lets code build an empty address and fill it through the setters.
     */
    public Address() {
    }

    /**
     * The order city, line1, line2, postalCode, state must match writeToParcel exactly, because
     * values are matched by position only.
     */
    protected Address(Parcel in) {
        city = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        postalCode = in.readString();
        state = in.readString();
    }

    /**
     * Android looks this field up by name to rebuild addresses, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Writes in the same order the parcel constructor reads; adding a field means adding it at the
     * same place on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(line1);
        dest.writeString(line2);
        dest.writeString(postalCode);
        dest.writeString(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
