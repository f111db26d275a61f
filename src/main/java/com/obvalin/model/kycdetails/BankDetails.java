/*
 * Holds the bank account part of the KYC data, read by Gson and passed between components as a
 * Parcelable. The getters for account number, routing number and currency return "" in place of
 * null, but the country getter does not.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BankDetails implements Parcelable {

    /**
     * Masked by the server to the last digits; the screen shows it after "XXXX-XXXX-XXXX-".
     */
    @SerializedName("account_number")
    @Expose
    private String accountNumber;

    @SerializedName("routing_number")
    @Expose
    private String routingNumber;

    @SerializedName("country")
    @Expose
    private String country;

    @SerializedName("currency")
    @Expose
    private String currency;

    public BankDetails() {
    }

    /**
     * Reads accountNumber, routingNumber, country and currency in the order writeToParcel writes
     * them; the two must change together.
     */
    protected BankDetails(Parcel in) {
        accountNumber = in.readString();
        routingNumber = in.readString();
        country = in.readString();
        currency = in.readString();
    }

    public static final Creator<BankDetails> CREATOR = new Creator<BankDetails>() {
        @Override
        public BankDetails createFromParcel(Parcel in) {
            return new BankDetails(in);
        }

        @Override
        public BankDetails[] newArray(int size) {
            return new BankDetails[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountNumber);
        dest.writeString(routingNumber);
        dest.writeString(country);
        dest.writeString(currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Never returns null. Joining it to a prefix with string concatenation therefore gives the
     * prefix alone when the key is missing, instead of text ending in "null".
     */
    public String getAccountNumber() {
        return accountNumber == null ? "" : accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getRoutingNumber() {
        return routingNumber == null ? "" : routingNumber;
    }

    public void setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
    }

    /**
     * Unlike the other getters here, this returns null when the country key was absent.
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency == null ? "" : currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
