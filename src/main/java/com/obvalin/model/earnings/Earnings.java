/*
 * Earnings for one week, passed between Android components as a Parcel. It carries a total string,
 * a nullable offset, per-day reports and per-day task lists. The constructor must read the fields
 * in exactly the order writeToParcel writes them.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Earnings implements Parcelable {

    public final static Parcelable.Creator<Earnings> CREATOR = new Creator<Earnings>() {


        @SuppressWarnings({"unchecked"})
        public Earnings createFromParcel(Parcel in) {
            return new Earnings(in);
        }

        public Earnings[] newArray(int size) {
            return (new Earnings[size]);
        }

    };
    private String week_total;
    private Integer offset;
    private List<WeekReport> week_report;
    private List<List<WeekTask>> week_tasks = null;

    protected Earnings(Parcel in) {
        this.week_total = ((String) in.readString());
        // A marker byte comes before the offset so that null survives the round trip. A 0 byte
        // means null, and a 1 byte means an int follows.
        if (in.readByte() == 0x00) {
            this.offset = null;
        } else {
            this.offset = in.readInt();
        }
        this.week_report = in.createTypedArrayList(WeekReport.CREATOR);
        // The nested task lists are written with writeList. They are read back with readArrayList
        // and WeekTask's class loader so the inner WeekTask objects can be rebuilt.
        this.week_tasks = in.readArrayList(WeekTask.class.getClassLoader());
    }

    public String getWeek_total() {
        return week_total;
    }

    public Integer getOffset() {
        return offset;
    }

    public List<WeekReport> getWeek_report() {
        return week_report;
    }

    public List<List<WeekTask>> getWeek_tasks() {
        return week_tasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(week_total);
        if (offset == null) {
            dest.writeByte(((byte) (0x00)));
        } else {
            dest.writeByte(((byte) (0x01)));
            dest.writeInt(offset);
        }
        dest.writeTypedList(week_report);
        dest.writeList(week_tasks);
    }

}
