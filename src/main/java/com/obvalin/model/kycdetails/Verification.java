/*
 * Holds the verification part of a legal entity: detail text and code, document strings for the
 * front, the back and an additional document, and an int status. It is mapped from JSON by Gson
 * and passed as a Parcelable. The package-private Parcel constructor reads in the same order that
 * writeToParcel writes: five strings, then status.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Verification implements Parcelable {

    @SerializedName("details")
    @Expose
    private String details;

    @SerializedName("details_code")
    @Expose
    private String detailsCode;

    @SerializedName("document")
    @Expose
    private String document;

    @SerializedName("document_back")
    @Expose
    private String documentBack;

    @SerializedName("additional_document")
    @Expose
    private String additionalDocument;

    @SerializedName("status")
    @Expose
    private int status;


    /**
     * Reached through CREATOR. Reading status before the strings, or reading the strings in
     * another order, would shift every value.
     */
    Verification(Parcel in) {
        this.details = in.readString();
        this.detailsCode = in.readString();
        this.document = in.readString();
        this.documentBack = in.readString();
        this.additionalDocument = in.readString();
        this.status = in.readInt();
    }

    /**
     * Leaves all strings null and status 0 for the setters to fill. Because detailsCode has no
     * setter, an object built this way keeps it null.
     */
    public Verification() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(details);
        dest.writeString(detailsCode);
        dest.writeString(document);
        dest.writeString(documentBack);
        dest.writeString(additionalDocument);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Verification> CREATOR = new Creator<Verification>() {
        @Override
        public Verification createFromParcel(Parcel in) {
            return new Verification(in);
        }

        @Override
        public Verification[] newArray(int size) {
            return new Verification[size];
        }
    };

    public String getDetails() {
        return details;
    }

    /**
     * No setter exists, so this value comes only from JSON or a parcel.
     */
    public String getDetailsCode() {
        return detailsCode;
    }

    public String getDocument() {
        return document;
    }

    public String getDocumentBack() {
        return documentBack;
    }

    /**
     * Returned as the raw int from JSON; this class gives its values no meaning.
     */
    public int getStatus() {
        return status;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public void setDocumentBack(String documentBack) {
        this.documentBack = documentBack;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAdditionalDocument() {
        return additionalDocument;
    }

    public void setAdditionalDocument(String additionalDocument) {
        this.additionalDocument = additionalDocument;
    }
}
