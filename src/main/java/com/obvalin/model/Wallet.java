/*
 * Describes one wallet, with its type, balance and name, read from JSON through Gson's annotated
 * keys and passed between components as a Parcelable. writeToParcel and the private constructor
 * must keep the int, double and string order in step.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

public class Wallet implements Parcelable {

    public static final Creator<Wallet> CREATOR = new Creator<Wallet>() {

        @Override
        public Wallet createFromParcel(Parcel source) {
            return new Wallet(source);
        }

        @Override
        public Wallet[] newArray(int size) {
            return new Wallet[size];
        }
    };
    /**
     * Expose only matters to a Gson built to require it; SerializedName maps the snake_case key
     * onto the camelCase field.
     */
    @Expose
    @SerializedName("wallet_type")
    private int walletType;
    @Expose
    @SerializedName("wallet_balance")
    private double walletBalance;
    @Expose
    @SerializedName("wallet_name")
    private String walletName;

    private Wallet(Parcel parcel) {
        walletType = parcel.readInt();
        walletBalance = parcel.readDouble();
        walletName = parcel.readString();
    }

    public int getWalletType() {
        return walletType;
    }

    public double getWalletBalance() {
        return walletBalance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(walletType);
        dest.writeDouble(walletBalance);
        dest.writeString(walletName);
    }

    public String getWalletName() {
        // Only the name goes through Utils.assign; type and balance are primitives and cannot be
        // null.
        return Utils.assign(walletName);
    }
}
