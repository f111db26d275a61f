/*
 * Holds an account's KYC record, decoded by Gson from the JSON keys account_id, fields_needed,
 * bank_details and legal_entity, and carries it between Android components as a Parcelable. The
 * Parcel constructor must read the fields in exactly the order that writeToParcel writes them:
 * legal entity, bank details, needed-fields list, then account id.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KycDetails implements Parcelable {

    @SerializedName("account_id")
    @Expose
    private String accountId;

    @SerializedName("fields_needed")
    @Expose
    private ArrayList<String> fieldsNeeded;

    @SerializedName("bank_details")
    @Expose
    private BankDetails bankDetails;

    @SerializedName("legal_entity")
    @Expose
    private LegalEntity legalEntity;

    /**
     * If reads fall out of step with writeToParcel, each field receives another field's bytes. A
     * field written as null comes back as null.
     */
    protected KycDetails(Parcel in) {
        legalEntity = in.readParcelable(LegalEntity.class.getClassLoader());
        bankDetails = in.readParcelable(BankDetails.class.getClassLoader());
        fieldsNeeded = in.createStringArrayList();
        accountId = in.readString();
    }

    public static final Creator<KycDetails> CREATOR = new Creator<KycDetails>() {
        @Override
        public KycDetails createFromParcel(Parcel in) {
            return new KycDetails(in);
        }

        @Override
        public KycDetails[] newArray(int size) {
            return new KycDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(legalEntity, flags);
        dest.writeParcelable(bankDetails, flags);
        dest.writeStringList(fieldsNeeded);
        dest.writeString(accountId);
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public BankDetails getBankDetails() {
        return bankDetails;
    }

    /**
     * Returns the stored list itself rather than a copy, so any change the caller makes to it
     * changes this object.
     */
    public ArrayList<String> getFieldsNeeded() {
        return fieldsNeeded;
    }

    public String getAccountId() {
        return accountId;
    }
}
