/*
 * One day's row in a weekly earnings report: the day name, the date and a double total. These are
 * flattened into a Parcel in the order day, date, total.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

public class WeekReport implements Parcelable {

    public final static Parcelable.Creator<WeekReport> CREATOR = new Creator<WeekReport>() {
        @SuppressWarnings({"unchecked"})
        public WeekReport createFromParcel(Parcel in) {
            return new WeekReport(in);
        }

        public WeekReport[] newArray(int size) {
            return (new WeekReport[size]);
        }
    };
    private String day;
    private String date;
    private double total;

    /**
     * The constructor is private, so instances come only from CREATOR. The read order must match
     * writeToParcel, or the two strings swap and the double is read from the wrong position.
     */
    private WeekReport(Parcel in) {
        this.day = ((String) in.readString());
        this.date = ((String) in.readString());
        this.total = ((double) in.readDouble());
    }

    public String getDay() {
        return day;
    }

    public double getTotal() {
        return total;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(date);
        dest.writeDouble(total);
    }


}
