package com.obvalin.model.FreeLancerTaskModel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.NewTask;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.List;

public class FreelancerTask implements Parcelable {
    public static final Creator<FreelancerTask> CREATOR = new Creator<FreelancerTask>() {
        @Override
        public FreelancerTask createFromParcel(Parcel in) {
            return new FreelancerTask(in);
        }

        @Override
        public FreelancerTask[] newArray(int size) {
            return new FreelancerTask[size];
        }
    };
    @SerializedName("pickups")
    @Expose
    private List<NewTask> pickups;
    @SerializedName("deliveries")
    @Expose
    private List<NewTask> deliveries;
    private String timeForSorting;
    private LatLng distanceOfTaskFromUser;


    protected FreelancerTask(Parcel in) {
        pickups = in.createTypedArrayList(NewTask.CREATOR);
        deliveries = in.createTypedArrayList(NewTask.CREATOR);
    }

    public List<NewTask> getPickups() {
        return pickups;
    }

    public List<NewTask> getDeliveries() {
        return deliveries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(pickups);
        dest.writeTypedList(deliveries);
    }

    /**
     * To check whether picup and delivery both are present i.e. {pickup address, delivery address}
     *
     * @return : True if pickup and delivery both are present, else false.
     */
    public boolean isPickupAndDelivery() {
        return !(Utils.isEmpty(pickups) || Utils.isEmpty(deliveries));
    }

    /**
     * To check whether pickup is only present i.e. {pickup address}
     *
     * @return : True if only pickup is available, else false.
     */
    public boolean isPickUpOnly() {
        return !Utils.isEmpty(pickups) && Utils.isEmpty(deliveries);
    }

    /**
     * To check whether delivery is only present i.e. {delivery address}
     *
     * @return : True if only delivery is available, else false.
     */
    public boolean isDeliveryOnly() {
        return !Utils.isEmpty(deliveries) && Utils.isEmpty(pickups);
    }

    public String getTimeForSorting(Context context) {
        return DateUtils.getInstance().parseDateAs(Utils.assign(timeForSorting, "N/A"), Dependencies.getDateAndTimeFormat(context),context);
    }

    public void setTimeForSorting(String timeForSorting) {
        this.timeForSorting = timeForSorting;
    }

    public LatLng getDistanceOfTaskFromUser() {
        return distanceOfTaskFromUser;
    }

    public void setDistanceOfTaskFromUser(LatLng distanceOfTaskFromUser) {
        this.distanceOfTaskFromUser = distanceOfTaskFromUser;
    }
}
