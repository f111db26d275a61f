/*
 * Represents one transfer record, with amount, currency, job, fleet, user, description, creation
 * time and the raw Stripe response, decoded by Gson from the JSON keys shown and passed between
 * components as a Parcelable. The public no-argument constructor builds an empty record for the
 * setters to fill. Amount and currency have no setters, so they come only from JSON or a parcel.
 * The private Parcel constructor and writeToParcel must keep the same field order.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Transfer implements Parcelable {

    public static final Creator<Transfer> CREATOR = new Creator<Transfer>() {
        @Override
        public Transfer createFromParcel(Parcel in) {
            return new Transfer(in);
        }

        @Override
        public Transfer[] newArray(int size) {
            return new Transfer[size];
        }
    };
    @SerializedName("amount")
    private double amount;
    @SerializedName("job_id")
    private int jobId;
    @SerializedName("total_count")
    private int totalCount;
    @SerializedName("description")
    private String description;
    @SerializedName("creation_datetime")
    private String creationDatetime;
    @SerializedName("stripe_response")
    private String stripeResponse;
    @SerializedName("id")
    private int id;
    @SerializedName("fleet_id")
    private int fleetId;
    /**
     * Kept as the raw int from JSON; getIsTransfered turns it into a boolean.
     */
    @SerializedName("is_transfered")
    private int isTransfered;
    @SerializedName("username")
    private String username;
    @SerializedName("currency")
    private String currency;
    /**
     * Its key is itemType in camelCase, unlike the snake_case multiword keys beside it.
     */
    @SerializedName("itemType")
    private int itemType;

    /**
     * Leaves every number at 0 and every string null until setters run.
     */
    public Transfer() {
    }

    private Transfer(Parcel in) {
        amount = in.readDouble();
        jobId = in.readInt();
        totalCount = in.readInt();
        description = in.readString();
        creationDatetime = in.readString();
        stripeResponse = in.readString();
        id = in.readInt();
        fleetId = in.readInt();
        isTransfered = in.readInt();
        username = in.readString();
        // itemType comes before currency in the parcel even though the fields are declared the
        // other way round. Only the read order and the write order have to agree.
        itemType = in.readInt();
        currency = in.readString();
    }

    public double getAmount() {
        return amount;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getJobId() {
        return jobId;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCreationDatetime(String creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public void setStripeResponse(String stripeResponse) {
        this.stripeResponse = stripeResponse;
    }

    public String getStripeResponse() {
        return stripeResponse;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setFleetId(int fleetId) {
        this.fleetId = fleetId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public void setIsTransfered(int isTransfered) {
        this.isTransfered = isTransfered;
    }

    /**
     * True only when the stored value is exactly 1; 0, 2 or any other number gives false.
     */
    public boolean getIsTransfered() {
        return this.isTransfered == 1;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // amount is parceled as a double, so it reads back exactly as written.
        dest.writeDouble(amount);
        dest.writeInt(jobId);
        dest.writeInt(totalCount);
        dest.writeString(description);
        dest.writeString(creationDatetime);
        dest.writeString(stripeResponse);
        dest.writeInt(id);
        dest.writeInt(fleetId);
        dest.writeInt(isTransfered);
        dest.writeString(username);
        dest.writeInt(itemType);
        dest.writeString(currency);
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
