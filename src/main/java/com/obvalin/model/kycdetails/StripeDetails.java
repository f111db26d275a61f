/*
 * Holds a currency, a country and an int status, and passes them between Android components as a
 * Parcelable.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

public class StripeDetails implements Parcelable {

    public static final Creator<StripeDetails> CREATOR = new Creator<StripeDetails>() {
        @Override
        public StripeDetails createFromParcel(Parcel in) {
            return new StripeDetails(in);
        }

        @Override
        public StripeDetails[] newArray(int size) {
            return new StripeDetails[size];
        }
    };
    private String currency;
    private String country;
    /**
     * This is the only field with a setter, so after unparceling status can change while currency
     * and country cannot.
     */
    private int status;

    /**
     * The read order must match writeToParcel: the two strings first, then status as an int.
     */
    protected StripeDetails(Parcel in) {
        currency = in.readString();
        country = in.readString();
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeString(country);
        dest.writeInt(status);
    }

    public String getCurrency() {
        return currency;
    }

    public String getCountry() {
        return country;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
