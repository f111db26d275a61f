/*
 * Carries a country's name, code and currencies string between Android components as a Parcelable.
 * It has no setters and no Gson annotations.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

public class StripeCountry implements Parcelable {

    private String name;

    private String code;

    private String currencies;

    /**
     * The only constructor is private and takes a Parcel, so code elsewhere gets instances through
     * CREATOR. Fields are read in the same order that writeToParcel writes them.
     */
    private StripeCountry(Parcel in) {
        this.name = in.readString();
        this.code = in.readString();
        this.currencies = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(currencies);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StripeCountry> CREATOR = new Creator<StripeCountry>() {
        @Override
        public StripeCountry createFromParcel(Parcel in) {
            return new StripeCountry(in);
        }

        @Override
        public StripeCountry[] newArray(int size) {
            return new StripeCountry[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getCurrencies() {
        return currencies;
    }
}
