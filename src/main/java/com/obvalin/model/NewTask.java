/*
 * Holds one task record as received from the server, keeping most values as raw strings, and turns
 * them into display and workflow values when asked. The numeric job_type and job_status strings
 * become a TaskType and TaskStatus through Constants lookups. Most getters branch on the TaskType
 * to choose pickup or delivery fields for address, name, coordinates and times. The status helpers
 * combine the current TaskStatus with optional flags found in the nested Fields list to pick the
 * next step. Instances move between Android components as a Parcelable, whose constructor must
 * read fields in exactly the order writeToParcel writes them, and print themselves as Gson JSON.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.TaskStatus;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * New Task Model
 */
public class NewTask implements Parcelable {

    /**
     * Written to and read from the parcel as one byte, 1 for true.
     */
    private boolean isDummyTask;

    public boolean isDummyTask() {
        return isDummyTask;
    }

    public void setDummyTask(boolean dummyTask) {
        isDummyTask = dummyTask;
    }

    /**
     * Gson skips transient fields, so toString omits these two; they are also not written to the
     * parcel, so both start at their defaults on a rebuilt copy.
     */
    private transient int linkedStatus;
    /**
     * Cache filled by getTaskType on first use; null means the type has not been resolved yet.
     */
    private transient TaskType taskType;
    /**
     * Kept as a long but exposed by getJob_id as a String; hashCode is derived from this field
     * alone.
     */
    private long job_id;
    private String customer_email;
    private String customer_phone;
    private String customer_username;
    public String job_address;
    public String job_delivery_datetime;
    private String job_description;
    private String m;
    private String job_latitude;
    private String job_longitude;
    private String has_pickup;
    private String job_pickup_address;
    public String job_pickup_datetime;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    /**
     * Not part of the parcel, so it is 0 on a copy rebuilt from one.
     */
    private long push_time;

    private String job_pickup_name;
    private String job_pickup_phone;
    /**
     * Numeric status code held as a string; getTaskStatus converts it on every call instead of
     * caching it.
     */
    private String job_status;
    private String job_time;
    /**
     * Numeric type code held as a string; getTaskType reads it only once because of the cache.
     */
    private String job_type;
    private String session_id;
    private long delivery_job_id;
    private long pickup_job_id;
    private String pickup_delivery_relationship;
    private String has_field_input;
    private String payment_status;
    private String fare;
    private String total_distance_travelled;
    private String total_time;
    /**
     * String code; getVertical treats null as 0, and 1 marks a taxi task.
     */
    private String vertical;
    private int related_job_count;
    private int related_job_type;
    private long time_left_in_seconds;
    private int just_now;
    /**
     * Numeric code read by the notification status helpers, where 0, 1 and 2 select different
     * actions.
     */
    private int accept_button;
    public String name;
    private int job_count;
    /**
     * timerExpired, parentJobTimer and parentJobID are not parcelled and come back with their
     * defaults on a rebuilt copy.
     */
    private boolean timerExpired;
    private long parentJobTimer;
    private int parentJobID;
    private ArrayList<AppointmentDetails> job_details_by_fleet;
    private ArrayList<AcknowledgedImage> acknowledged_images;

    /**
     * Optional nested settings; getAppOptionalField searches its app_optional_fields list by label
     * for the "accept" and "arrived" flags.
     */
    private Fields fields;

    private ResponsiveList<TaskHistory> task_history;

    private boolean isAnimate;
    private boolean isPaymentDone;

    public NewTask() {
    }

    @Override
    public String toString() {
        // A new Gson instance serialises every non-transient field, nested lists included, so
        // linkedStatus and taskType never appear in the output.
        return new Gson().toJson(this);
    }

    /**
     * Must read values in exactly the same order and with the same types as writeToParcel writes
     * them; one mismatch shifts every later field. The typed lists are created empty first because
     * readTypedList fills a list it is given.
     */
    private NewTask(Parcel in) {
        customer_email = in.readString();
        customer_phone = in.readString();
        customer_username = in.readString();
        job_address = in.readString();
        job_delivery_datetime = in.readString();
        job_description = in.readString();
        m = in.readString();
        job_id = in.readLong();
        job_latitude = in.readString();
        job_longitude = in.readString();
        has_pickup = in.readString();
        job_pickup_address = in.readString();
        job_pickup_datetime = in.readString();
        job_pickup_latitude = in.readString();
        job_pickup_longitude = in.readString();
        job_pickup_name = in.readString();
        job_pickup_phone = in.readString();
        job_status = in.readString();
        job_time = in.readString();
        job_type = in.readString();
        session_id = in.readString();
        delivery_job_id = in.readLong();
        pickup_job_id = in.readLong();
        pickup_delivery_relationship = in.readString();
        has_field_input = in.readString();
        payment_status = in.readString();
        fare = in.readString();
        total_distance_travelled = in.readString();
        total_time = in.readString();
        vertical = in.readString();
        related_job_count = in.readInt();
        related_job_type = in.readInt();
        time_left_in_seconds = in.readLong();
        just_now = in.readInt();
        accept_button = in.readInt();
        job_details_by_fleet = new ArrayList<>();
        in.readTypedList(job_details_by_fleet, AppointmentDetails.CREATOR);
        acknowledged_images = new ArrayList<>();
        in.readTypedList(acknowledged_images, AcknowledgedImage.CREATOR);
        // Passes the Fields class loader so the nested Parcelable can be instantiated.
        fields = in.readParcelable(Fields.class.getClassLoader());
        task_history = new ResponsiveList<>();
        in.readTypedList(task_history, TaskHistory.CREATOR);
        // Each boolean is stored as one byte: 1 for true, 0 for false.
        isAnimate = in.readByte() == 1;
        isPaymentDone = in.readByte() == 1;
        isDummyTask = in.readByte() == 1;
        name = in.readString();
        job_count = in.readInt();
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customer_email);
        dest.writeString(customer_phone);
        dest.writeString(customer_username);
        dest.writeString(job_address);
        dest.writeString(job_delivery_datetime);
        dest.writeString(job_description);
        dest.writeString(m);
        dest.writeLong(job_id);
        dest.writeString(job_latitude);
        dest.writeString(job_longitude);
        dest.writeString(has_pickup);
        dest.writeString(job_pickup_address);
        dest.writeString(job_pickup_datetime);
        dest.writeString(job_pickup_latitude);
        dest.writeString(job_pickup_longitude);
        dest.writeString(job_pickup_name);
        dest.writeString(job_pickup_phone);
        dest.writeString(job_status);
        dest.writeString(job_time);
        dest.writeString(job_type);
        dest.writeString(session_id);
        dest.writeLong(delivery_job_id);
        dest.writeLong(pickup_job_id);
        dest.writeString(pickup_delivery_relationship);
        dest.writeString(has_field_input);
        dest.writeString(payment_status);
        dest.writeString(fare);
        dest.writeString(total_distance_travelled);
        dest.writeString(total_time);
        dest.writeString(vertical);
        dest.writeInt(related_job_count);
        dest.writeInt(related_job_type);
        dest.writeLong(time_left_in_seconds);
        dest.writeInt(just_now);
        dest.writeInt(accept_button);
        dest.writeTypedList(job_details_by_fleet);
        dest.writeTypedList(acknowledged_images);
        dest.writeParcelable(fields, flags);
        dest.writeTypedList(task_history);
        dest.writeByte((byte) (isAnimate ? 1 : 0));
        dest.writeByte((byte) (isPaymentDone ? 1 : 0));
        dest.writeByte((byte) (isDummyTask ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(job_count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel.
     */
    public static Creator<NewTask> CREATOR = new Creator<NewTask>() {
        public NewTask createFromParcel(Parcel in) {
            return new NewTask(in);
        }

        public NewTask[] newArray(int size) {
            return new NewTask[size];
        }
    };


    /**
     * Returns the numeric id as text, so an unset id reads as "0".
     */
    public String getJob_id() {
        return String.valueOf(job_id);
    }

    /**
     * Return date format pattern without year
     *
     * @param context Context
     * @return date format pattern
     */
    private String getDateFormatWithoutYearForTasks(Context context) {
        // Maps the date format setting to a shorter pattern without the year, ignoring case: "dd
        // mmm yyyy" gives "dd MMM", both "mm/dd/yyyy" and "yyyy/mm/dd" give "MM/dd", and any other
        // setting falls back to "dd MMM".
        String format = Dependencies.getDateFormat(context);
        if (format.equalsIgnoreCase("dd mmm yyyy")) {
            return "dd MMM";
        } else if (format.equalsIgnoreCase("mm/dd/yyyy")) {
            return "MM/dd";
        } else if (format.equalsIgnoreCase("yyyy/mm/dd")) {
            return "MM/dd";
        } else {
            return "dd MMM";
        }
    }

    /**
     * Return date and time of the task formatted for display
     *
     * @param context Context
     * @return String
     */
    public String getTimeAndDateOfTask(Context context) {
        String startDate = "";
        String nextDate = "";
        // The pattern is date part, comma, then time format; a "mm/dd/yyyy" setting yields "MM/dd,
        // " followed by the time format.
        String format = getDateFormatWithoutYearForTasks(context) + ", " + Dependencies.getTimeFormat(context);

        // Pickup tasks show the pickup time and delivery tasks the delivery time; appointment and
        // workforce tasks return early with a range of pickup time, the localized "to" text and
        // delivery time. Any other type leaves startDate empty.
        switch (getTaskType()) {
            case PICK_UP:
                startDate = job_pickup_datetime;
                break;
            case DELIVERY:
                startDate = job_delivery_datetime;
                break;
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                nextDate = getEndTime(context, format);
                startDate = getStartTime(context, format);
                return startDate + " " + Restring.getString(context, R.string.to_text) + " " + nextDate;
        }

        // Utils.assign is given "N/A" as the fallback for a missing time; this path, unlike the
        // range helpers, passes the locale from Dependencies.
        startDate = Utils.assign(startDate, "N/A");
        startDate = DateUtils.getInstance().parseDateAs(startDate, format, Dependencies.getLocale(context), context);

        return startDate;
    }

    /**
     * Start of an appointment range, taken from the pickup datetime and parsed without an explicit
     * locale.
     */
    private String getStartTime(Context context, String format) {
        return DateUtils.getInstance().parseDateAs(Utils.assign(job_pickup_datetime, "N/A"), format, context);
    }

    /**
     * End of the range, taken from the delivery datetime.
     */
    private String getEndTime(Context context, String format) {
        return DateUtils.getInstance().parseDateAs(Utils.assign(job_delivery_datetime, "N/A"), format, context);
    }

    /**
     * Return task type
     */
    public TaskType getTaskType() {
        // Resolves the type once from job_type and caches it; because the cache is transient it is
        // rebuilt after unparceling or Gson deserialisation.
        if (taskType == null) {
            taskType = Constants.TaskType.getTaskByValue(Utils.toInt(job_type));
        }
        return taskType;
    }

    /**
     * Return job address
     */
    public String getJobAddress() {
        String address = "";
        // Pickup tasks use the pickup address and every other type the job address; a null value
        // becomes an empty string, so this never returns null.
        switch (getTaskType()) {
            case PICK_UP:
                return job_pickup_address != null ? job_pickup_address : address;
            default:
                return job_address != null ? job_address : address;
        }
    }

    /**
     * Returns customer name
     * (In case of pickup job, name will be come from "job_pickup_name"
     * In case of delivery or appointment job, name will be come from "customer_username")
     */
    public String getCustomerName() {
        String name = "";
        // Each branch falls back to the generic name field when its preferred source is empty; for
        // example, a pickup task with an empty job_pickup_name returns name. NONE tasks use only
        // name, and the result is "" when every source is empty.
        switch (getTaskType()) {
            case PICK_UP:
                if (Utils.isEmpty(job_pickup_name)) {
                    if (!Utils.isEmpty(this.name)) {
                        name = this.name;
                    }
                } else {
                    name = job_pickup_name;
                }
                break;
            case NONE:
                if (!Utils.isEmpty(this.name)) {
                    name = this.name;
                }
                break;
            default:
                if (Utils.isEmpty(customer_username)) {
                    if (!Utils.isEmpty(this.name)) {
                        name = this.name;
                    }
                } else {
                    name = customer_username;
                }
                break;
        }
        return name;
    }

    /**
     * Return task status based on the status code
     */
    public TaskStatus getTaskStatus() {
        return TaskStatus.getTaskStatusByValue(Utils.toInt(job_status));
    }

    /**
     * Return next positive status based on the current task status
     *
     * @return status
     */
    public TaskStatus getNextPositiveStatus() {
        // Walks the forward workflow ASSIGNED, ACCEPTED, STARTED, ARRIVED, SUCCESSFUL, skipping
        // ACCEPTED when the accept option is off and ARRIVED when the arrive option is off. For
        // example, a STARTED task with no "arrived" field goes straight to SUCCESSFUL; any other
        // status yields NONE.
        switch (getTaskStatus()) {
            case ASSIGNED:
                return hasAcceptOption() ? TaskStatus.ACCEPTED : TaskStatus.STARTED;
            case ACCEPTED:
                return TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? TaskStatus.ARRIVED : TaskStatus.SUCCESSFUL;
            case ARRIVED:
                return TaskStatus.SUCCESSFUL;
            default:
                return TaskStatus.NONE;
        }

    }

    /**
     * To return the next positive status in notification section
     *
     * @return int
     */
    public int getNextPositiveStatusNotification() {
        try {
            // accept_button is widened to double and truncated back to int; 2 maps to OK, 0 to
            // ACKNOWLEDGED, and any other value, like 1, to ACCEPTED, which is also what the catch
            // returns.
            int status = Double.valueOf(getAccept_button()).intValue();
            if (status == 2) {
                return TaskStatus.OK.value;
            } else if (status == 0) {
                return TaskStatus.ACKNOWLEDGED.value;
            } else {
                return TaskStatus.ACCEPTED.value;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TaskStatus.ACCEPTED.value;
        }

    }


    /**
     * To return the next negative status in notification section
     *
     * @return int
     */
    public int getNextNegativeStatusNotification() {
        try {
        int status = Double.valueOf(getAccept_button()).intValue();
        // 1 maps to DECLINED, 2 to CANCELED and any other value, including 0, to NONE; the catch
        // returns DECLINED.
        switch (status) {

            case 1:
                return TaskStatus.DECLINED.value;
            case 2:
                return TaskStatus.CANCELED.value;
            default:
                return TaskStatus.NONE.value;
        }
        } catch (Exception e) {
            e.printStackTrace();
            return TaskStatus.DECLINED.value;
        }

    }

    /**
     * Compare two task
     *
     * @param other task
     * @return true/false
     */
    @Override
    public boolean equals(Object other) {
        // Compares job_id plus the customer, address, coordinate, pickup, status, time, type and m
        // strings, each passed through Utils.assign first; lists, fields, counters, flags, fare
        // and payment values take no part.
        boolean result = false;
        if (other == null) return false;
        if (other instanceof NewTask) {
            NewTask that = (NewTask) other;

            result = (Utils.assign(this.customer_email).equals(Utils.assign(that.customer_email))) &&
                    (Utils.assign(this.customer_phone).equals(Utils.assign(that.customer_phone))) &&
                    (Utils.assign(this.customer_username).equals(Utils.assign(that.customer_username))) &&
                    (Utils.assign(this.job_address).equals(Utils.assign(that.job_address))) &&
                    (Utils.assign(this.job_delivery_datetime).equals(Utils.assign(that.job_delivery_datetime))) &&
                    (Utils.assign(this.job_description).equals(Utils.assign(that.job_description))) &&
                    (Utils.assign("" + this.job_id).equals(Utils.assign("" + that.job_id))) &&
                    (Utils.assign(this.job_latitude).equals(Utils.assign(that.job_latitude))) &&
                    (Utils.assign(this.job_longitude).equals(Utils.assign(that.job_longitude))) &&
                    (Utils.assign(this.has_pickup).equals(Utils.assign(that.has_pickup))) &&
                    (Utils.assign(this.job_pickup_address).equals(Utils.assign(that.job_pickup_address))) &&
                    (Utils.assign(this.job_pickup_datetime).equals(Utils.assign(that.job_pickup_datetime))) &&
                    (Utils.assign(this.job_pickup_latitude).equals(Utils.assign(that.job_pickup_latitude))) &&
                    (Utils.assign(this.job_pickup_longitude).equals(Utils.assign(that.job_pickup_longitude))) &&
                    (Utils.assign(this.job_pickup_name).equals(Utils.assign(that.job_pickup_name))) &&
                    (Utils.assign(this.job_pickup_phone).equals(Utils.assign(that.job_pickup_phone))) &&
                    (Utils.assign(this.job_status).equals(Utils.assign(that.job_status))) &&
                    (Utils.assign(this.job_time).equals(Utils.assign(that.job_time))) &&
                    (Utils.assign(this.job_type).equals(Utils.assign(that.job_type))) &&
                    (Utils.assign(this.m).equals(Utils.assign(that.m)));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit job_id into 32 bits the way Long.hashCode does; since equals also
        // requires a matching job_id, equal tasks share a hash code.
        return (int) (job_id ^ (job_id >>> 32));
    }

    /**
     * @param context from which task is running
     * @return gives the task type text from resource
     */
    public String getTaskTypeText(Context context) {
        // Taxi tasks (vertical 1) get the taxi label whatever their type; other tasks use the
        // resource id attached to their TaskType.
        return Restring.getString(context, getVertical() == 1 ? R.string.taxi : getTaskType().resourceId);
    }

    /**
     * Looks up an optional field by exact label and returns the first match, or null when the
     * label, the nested fields, their list or a match is missing.
     */
    private AppOptionalField getAppOptionalField(String field) {
        if (field == null) {
            return null;
        }
        if (fields == null) {
            return null;
        }
        ArrayList<AppOptionalField> appOptionalFields = fields.getApp_optional_fields();
        if (appOptionalFields == null) {
            return null;
        }
        AppOptionalField result = null;
        for (AppOptionalField appOptionalField : appOptionalFields) {
            if (appOptionalField.getLabel().equals(field)) {
                result = appOptionalField;
                break;
            }
        }
        return result;
    }

    /**
     * The arrive step is on only when the "arrived" value converts to 1; an absent field counts as
     * 0.
     */
    private boolean hasArriveOption() {
        int arriveFlag;
        AppOptionalField arrivedField = getAppOptionalField("arrived");
        if (arrivedField == null) {
            arriveFlag = 0;
        } else {
            arriveFlag = Utils.toInt(arrivedField.getValue());
        }

        return arriveFlag == 1;
    }

    /**
     * Values 0 and 1 both turn the accept step on, and an absent field reads as 0, so only another
     * value such as 2 turns it off and sends ASSIGNED straight to STARTED.
     */
    private boolean hasAcceptOption() {
        int acceptFlag;
        AppOptionalField acceptField = getAppOptionalField("accept");
        if (acceptField == null) {
            acceptFlag = 0;
        } else {
            acceptFlag = Utils.toInt(acceptField.getValue());
        }

        return acceptFlag == 0 || acceptFlag == 1;
    }

    private int getVertical() {
        // Null reads as 0; the value 1 marks a taxi task for isTaxiTask and getTaskTypeText.
        return this.vertical == null ? 0 : Utils.toInt(this.vertical);
    }

    public void setVertical(int vertical) {
        // Stored as a decimal string so getVertical can parse it back.
        this.vertical = vertical + "";
    }


    /**
     * Held only in memory: linkedStatus is transient and not parcelled.
     */
    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public void setTime_left_in_seconds(long time_left_in_seconds) {
        this.time_left_in_seconds = time_left_in_seconds;
    }

    public int getJust_now() {
        return just_now;
    }

    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long parentJobTimer) {
        this.parentJobTimer = parentJobTimer;
    }

    public int getAccept_button() {
        return accept_button;
    }

    public void setJust_now(int just_now) {
        this.just_now = just_now;
    }

    public void setJob_id(long job_id) {
        this.job_id = job_id;
    }

    public void setAccept_button(int accept_button) {
        this.accept_button = accept_button;
    }

    public boolean isTimerExpired() {
        return timerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        this.timerExpired = timerExpired;
    }

    public boolean isTaxiTask() {
        return getVertical() == 1;
    }

    /**
     * Pickup tasks use the pickup coordinates and all others the job coordinates. When both parse
     * to 0 the task counts as having no location and null is returned, so callers must check for
     * null.
     */
    public LatLng getLatLng() {
        String lat = "";
        String lng = "";
        switch (getTaskType()) {
            case PICK_UP:
                lat = job_pickup_latitude;
                lng = job_pickup_longitude;
                break;
            default:
                lat = job_latitude;
                lng = job_longitude;
                break;
        }
        double latNew = Utils.toDouble(lat);
        double lngNew = Utils.toDouble(lng);
        if (latNew == 0 && lngNew == 0) {
            return null;
        }
        return new LatLng(latNew, lngNew);
    }

    public String getTimeOfTaskForSorting(Context context) {
        String time = "";
        // Delivery tasks sort by delivery time; every other type, appointments included, sorts by
        // pickup time, formatted with the full date and time pattern.
        if (getTaskType() == TaskType.DELIVERY) {
            time = job_delivery_datetime;
        } else {
            time = job_pickup_datetime;
        }

        time = Utils.assign(time, "N/A");
        time = DateUtils.getInstance().parseDateAs(time, Dependencies.getDateAndTimeFormat(context), context);
        return time;
    }

    public int getJob_count() {
        return job_count;
    }

    public void setJob_count(int job_count) {
        this.job_count = job_count;
    }

    public String getPickup_delivery_relationship() {
        return pickup_delivery_relationship;
    }

    public void setPickup_delivery_relationship(String pickup_delivery_relationship) {
        this.pickup_delivery_relationship = pickup_delivery_relationship;
    }

    /**
     * push_time is not parcelled, so it reads 0 on a copy rebuilt from a parcel.
     */
    public long getPush_time() {
        return push_time;
    }

    public void setPush_time(long push_time) {
        this.push_time = push_time;
    }
}
