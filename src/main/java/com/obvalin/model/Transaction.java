/*
 * Gson fills the exposed fields from the JSON keys named in the annotations. Parcelable lets an
 * instance be passed between Android components. The class exposes only getters, so once Gson or a
 * parcel has filled it, the fields are not changed by its own code.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One wallet transaction; type 1 is a debit, any other type a credit.
 */
public class Transaction implements Parcelable {

    /**
     * Android finds this field by reflection to rebuild instances from a parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    @Expose
    @SerializedName("amount")
    private double amount;
    @Expose
    @SerializedName("creation_datetime")
    private String creationDatetime;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("reference_id")
    private String referenceId;
    @Expose
    @SerializedName("remarks")
    private String remarks;
    @Expose
    @SerializedName("transaction_type")
    private int transactionType;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A parcel carries no field
     * names, so reordering one side alone would put values into the wrong fields.
     */
    protected Transaction(Parcel in) {
        amount = in.readDouble();
        creationDatetime = in.readString();
        description = in.readString();
        referenceId = in.readString();
        remarks = in.readString();
        transactionType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeString(creationDatetime);
        dest.writeString(description);
        dest.writeString(referenceId);
        dest.writeString(remarks);
        dest.writeInt(transactionType);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    public double getAmount() {
        return amount;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public String getDescription() {
        return description;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getRemarks() {
        return remarks;
    }

    /**
     * Any value other than 1, including the default 0 when the key is missing, counts as a credit.
     */
    public int getTransactionType() {
        return transactionType;
    }
}
