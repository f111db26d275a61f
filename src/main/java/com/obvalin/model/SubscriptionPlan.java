/*
 * Carries a subscription plan's dates, name, description and task count, and moves it between
 * Android components as a Parcelable. The protected constructor reads the fields back in exactly
 * the order writeToParcel writes them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionPlan implements Parcelable {

    String start_date, end_date;
    String plan_name, plan_descrption;
    /**
     * Boxed so it can be null; writeValue and readValue carry a null count across a parcel, which
     * writeInt could not.
     */
    Integer tasks_count;

    protected SubscriptionPlan(Parcel in) {
        start_date = in.readString();
        end_date = in.readString();
        // The order must mirror writeToParcel: dates, then count, then name and description;
        // swapping any pair puts values in the wrong fields.
        tasks_count = (Integer) in.readValue(Integer.class.getClassLoader());
        plan_name = in.readString();
        plan_descrption = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start_date);
        dest.writeString(end_date);
        dest.writeValue(tasks_count);
        dest.writeString(plan_name);
        dest.writeString(plan_descrption);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {
        @Override
        public SubscriptionPlan createFromParcel(Parcel in) {
            return new SubscriptionPlan(in);
        }

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }
    };

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public Integer getTasksCount() {
        return tasks_count;
    }

    public String getPlanName() {
        return plan_name;
    }

    public String getPlanDescrption() {
        return plan_descrption;
    }
}
