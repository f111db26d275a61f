/*
 * Groups a list of wallet transactions, the list of wallets with their balances and a total count,
 * filled from JSON by Gson and parcelled as a whole. Each nested list is written with
 * writeTypedList and rebuilt with createTypedArrayList using the element type's CREATOR, so
 * Transaction and Wallet must stay Parcelable.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WalletData implements Parcelable {

    public static final Creator<WalletData> CREATOR = new Creator<WalletData>() {

        @Override
        public WalletData createFromParcel(Parcel source) {
            return new WalletData(source);
        }

        @Override
        public WalletData[] newArray(int size) {
            return new WalletData[size];
        }
    };
    @Expose
    @SerializedName("transaction_history")
    private ArrayList<Transaction> transactionHistory;
    @Expose
    @SerializedName("wallet_balance")
    private ArrayList<Wallet> walletBalance;
    @Expose
    @SerializedName("total_count")
    private int totalCount;

    protected WalletData(Parcel in) {
        // Lists are read back in write order; a null list written by writeTypedList comes back as
        // null from createTypedArrayList.
        transactionHistory = in.createTypedArrayList(Transaction.CREATOR);
        walletBalance = in.createTypedArrayList(Wallet.CREATOR);
        totalCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(transactionHistory);
        dest.writeTypedList(walletBalance);
        dest.writeInt(totalCount);
    }

    public ArrayList<Transaction> getTransactionHistory() {
        return transactionHistory;
    }

    public ArrayList<Wallet> getWalletBalance() {
        return walletBalance;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
