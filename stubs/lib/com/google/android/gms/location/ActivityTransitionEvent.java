// Stand-in for play-services-location (Google Play services / Firebase can't run here): one activity transition.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivityTransitionEvent implements Parcelable {
    public static final Creator<ActivityTransitionEvent> CREATOR = new Creator<ActivityTransitionEvent>() {
        @Override
        public ActivityTransitionEvent createFromParcel(Parcel in) {
            return new ActivityTransitionEvent(in.readInt(), in.readInt(), in.readLong());
        }

        @Override
        public ActivityTransitionEvent[] newArray(int size) {
            return new ActivityTransitionEvent[size];
        }
    };

    private final int activityType;
    private final int transitionType;
    /**
     * This stub stores and parcels the time but has no getter for it, unlike the library, whose
     * getElapsedRealTimeNanos returns it.
     */
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(activityType);
        dest.writeInt(transitionType);
        dest.writeLong(elapsedRealTimeNanos);
    }
}
