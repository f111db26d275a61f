/*
 * One task in a week's earnings list. It holds strings for type, time, date, total, duration,
 * order id and distance, plus ints for job id, status and linked status. The raw job_status int is
 * turned into a Constants.TaskStatus on demand, and from there into a display resource id. The
 * Parcel layout is fixed: seven strings, then linkedStatus, job_id and job_status.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;

public class WeekTask implements Parcelable {

    public final static Parcelable.Creator<WeekTask> CREATOR = new Creator<WeekTask>() {


        @SuppressWarnings({
                "unchecked"
        })
        public WeekTask createFromParcel(Parcel in) {
            return new WeekTask(in);
        }

        public WeekTask[] newArray(int size) {
            return (new WeekTask[size]);
        }

    };
    private String job_type;
    private String time;
    private String date;
    private String total;
    private String duration;
    private int job_id;
    private String order_id;
    private String distance;
    private int job_status;
    private int linkedStatus;
    /**
     * The read order must mirror writeToParcel exactly. linkedStatus is read before job_id even
     * though it is declared after it.
     */
    @SuppressWarnings({
            "unchecked"
    })

    protected WeekTask(Parcel in) {
        this.job_type = ((String) in.readString());
        this.time = ((String) in.readString());
        this.date = ((String) in.readString());
        this.total = ((String) in.readString());
        this.duration = ((String) in.readString());
        this.order_id = ((String) in.readString());
        this.distance = ((String) in.readString());
        this.linkedStatus = in.readInt();
        this.job_id = in.readInt();
        this.job_status = (in.readInt());
    }

    /**
     * The primitive int is autoboxed, so this never returns null; a task with no id gives 0.
     */
    public Integer getJob_id() {
        return job_id;
    }

    public String getJob_type() {
        return job_type;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public String getDuration() {
        return duration;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * This writes the same field that getLinkedStatus reads, despite the different name.
     */
    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedStatus = linkedLineStatus;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public int getTaskStatusDescription() {
        // Looks up the TaskStatus for job_status and returns that status's passiveResourceId
        // field.
        return getTaskStatus().passiveResourceId;
    }

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.getTaskStatusByValue(job_status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_type);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeString(total);
        dest.writeString(duration);
        dest.writeString(order_id);
        dest.writeString(distance);
        dest.writeInt(linkedStatus);
        dest.writeInt(job_id);
        dest.writeInt(job_status);
    }

}
