/*
 * Holds one task notification, keeping most values as strings and converting them to int, long or
 * Constants.TaskType only when a getter reads them. One instance can be sent between Android
 * components through a Parcel, stored in shared preferences, or saved to and removed from the
 * database through NotificationOperations. Shared preferences hold a single notification under
 * fixed keys, with the obvalin_notification_available flag telling whether that slot is filled.
 * Getters that depend on the task pick the start side (start_time, start_address) for PICK_UP and
 * the end side for the other types, then format times and dates through DateUtils.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.HomeActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Values that arrive as text, such as flag, accept_button and is_available, stay strings here and
 * are parsed on every read through Utils.toInt or Utils.toLong.
 */
public class AppNotification implements Parcelable {
    /**
     * Android finds this static CREATOR field to rebuild instances from a Parcel; it hands each
     * Parcel to the protected constructor.
     */
    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel in) {
            return new AppNotification(in);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };
    private static final String TAG = AppNotification.class.getSimpleName();
    /**
     * The initializer runs for both constructors, so a parceled copy gets the DateUtils instance
     * again without writing it to the Parcel; only getTime and getDate use it.
     */
    private DateUtils dateUtils = DateUtils.getInstance();
    private String job_type;
    private String start_time;
    private String flag;
    /**
     * 0 is also the value that resetNotification stores and fromSharedPreferences returns when the
     * key is missing.
     */
    private int job_id = 0;
    /**
     * Start and end addresses default to empty strings, but setters and the Parcel can still set
     * them to null, which is why some getters pass them through Utils.assign.
     */
    private String start_address = "";
    private String accept_button;
    private String end_time;
    private String end_address = "";
    private String message;
    private String cust_name;
    private String pick_name;
    private String is_available;
    private String arrived_at;
    /**
     * created time stamp of the notification.
     */
    private String d;
    /**
     * The raw text is kept; getTimer turns it into a number.
     */
    private String timer;
    private boolean isAnimate;
    private String vertical;
    /**
     * job_ids and jobs travel only through the Parcel; the shared-preferences methods neither save
     * nor restore them.
     */
    private int job_ids[];
    private List<NewTask> jobs = null;
    /**
     * holds the additional (optional) fields data.
     */
    private String m;
    /**
     * Carried through the Parcel but not through shared preferences, so a notification loaded from
     * prefs always starts with the timer flag false.
     */
    private boolean isTimerRunning;
    /**
     * There is no setter in this class, so the parcel constructor is the only code here that fills
     * it.
     */
    private String battery_usage;
    private String name;

    private int registration_status;
    private String admin_action_message;

    public AppNotification() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods at the same position.
     */
    protected AppNotification(Parcel in) {
        job_type = in.readString();
        start_time = in.readString();
        flag = in.readString();
        job_id = in.readInt();
        start_address = in.readString();
        accept_button = in.readString();
        end_time = in.readString();
        end_address = in.readString();
        message = in.readString();
        cust_name = in.readString();
        pick_name = in.readString();
        d = in.readString();
        arrived_at = in.readString();
        is_available = in.readString();
        timer = in.readString();
        isAnimate = in.readByte() != 0;
        isTimerRunning = in.readByte() != 0;
        m = in.readString();
        battery_usage = in.readString();
        vertical = in.readString();
        // Pairs with writeTypedList; a null list written on the other side comes back as null, not
        // as an empty list.
        jobs = in.createTypedArrayList(NewTask.CREATOR);
        registration_status = in.readInt();
        admin_action_message = in.readString();
        name = in.readString();
        // Pairs with writeIntArray, so a null array also comes back as null.
        job_ids = in.createIntArray();
    }

    /**
     * builds a notification from the values stored in shared preferences.
     */
    public static AppNotification fromSharedPreferences(Context context) {
        // A null context gives null rather than an empty notification, so callers must check the
        // result.
        if (context == null)
            return null;

        AppNotification instance = new AppNotification();
        // Int prefs are turned back into the string fields with "" + value; for example a stored 2
        // becomes "2", and getJob_type parses it again.
        instance.job_type = "" + Prefs.with(context).getInt("obvalin_notification_job_type", Constants.TaskType.NONE.value);
        instance.start_time = Prefs.with(context).getString("obvalin_notification_start_time", "");
        instance.flag = "" + Prefs.with(context).getInt("obvalin_notification_flag", 0);
        instance.job_id = Prefs.with(context).getInt("obvalin_notification_job_id", 0);
        instance.start_address = Prefs.with(context).getString("obvalin_notification_start_address", "");
        instance.accept_button = "" + Prefs.with(context).getInt("obvalin_notification_accept_button", 0);
        instance.end_time = Prefs.with(context).getString("obvalin_notification_end_time", "");
        instance.end_address = Prefs.with(context).getString("obvalin_notification_end_address", "");
        instance.message = Prefs.with(context).getString("obvalin_notification_message", "");
        instance.cust_name = Prefs.with(context).getString("obvalin_customer_name", "");
        instance.pick_name = Prefs.with(context).getString("obvalin_pick_name", "");
        instance.d = Prefs.with(context).getString("obvalin_notification_created_time_stamp", "");
        // A missing key gives "0", so getArrived_at returns 0.
        instance.arrived_at = "" + Prefs.with(context).getLong("obvalin_notification_arrived_time_stamp", 0L);
        // The default here is 1, while resetNotification writes 0, so a slot that was never
        // written reads as available and a reset slot reads as 0.
        instance.is_available = "" + Prefs.with(context).getInt("obvalin_notification_is_available", 1);
        instance.timer = "" + Prefs.with(context).getLong("obvalin_notification_validity_timer", 0L);
        // This key has no obvalin_ prefix; its default "0" makes isTaxiTask false.
        instance.vertical = Prefs.with(context).getString("vertical", "0");
        instance.m = "" + Prefs.with(context).getString("obvalin_notification_additional_fields", "");

        return instance;
    }

    /**
     * resets the notification values stored in shared preferences.
     */
    public static void resetNotification(Context context) {
        // Writes default values under every key instead of removing them, so fromSharedPreferences
        // afterwards returns a notification holding those defaults.
        if (context == null)
            return;

        Prefs prefs = Prefs.with(context);
        // Clearing the availability flag first makes isAvailableInPrefs report false.
        prefs.save("obvalin_notification_available", false);
        prefs.save("obvalin_notification_additional_fields", "");
        prefs.save("obvalin_notification_job_type", Constants.TaskType.NONE.value);
        prefs.save("obvalin_notification_start_time", "");
        prefs.save("obvalin_notification_flag", 0);
        prefs.save("obvalin_notification_job_id", 0);
        prefs.save("obvalin_notification_start_address", "");
        prefs.save("obvalin_notification_accept_button", 0);
        prefs.save("obvalin_notification_end_time", "");
        prefs.save("obvalin_notification_end_address", "");
        prefs.save("obvalin_notification_message", "");
        prefs.save("obvalin_customer_name", "");
        prefs.save("obvalin_pick_name", "");
        prefs.save("obvalin_notification_created_time_stamp", "");
        prefs.save("obvalin_notification_arrived_time_stamp", 0L);
        prefs.save("obvalin_notification_is_available", 0);
        prefs.save("obvalin_notification_validity_timer", 0L);
        prefs.save("vertical", "0");
        prefs.save("obvalin_notification_additional_fields", "");
    }

    /**
     * as the name suggests, tells whether notification is available in shared preferences or not.
     */
    public static boolean isAvailableInPrefs(Context context) {
        // The flag is set true only at the end of saveToSharedPreferences and false by
        // resetNotification; a missing key reads as false.
        return Prefs.with(context).getBoolean("obvalin_notification_available", false);
    }

    /**
     * save this notification instance to shared preferences.
     */
    public void saveToSharedPreferences(Context context) {
        // Int and long values are stored through their parsing getters, so they are saved as
        // numbers and match the getInt and getLong reads in fromSharedPreferences.
        if (context == null)
            return;

        Prefs.with(context).save("obvalin_notification_job_type", this.getJob_type().value);
        Prefs.with(context).save("obvalin_notification_start_time", this.start_time);
        Prefs.with(context).save("obvalin_notification_flag", this.getFlag());
        Prefs.with(context).save("obvalin_notification_job_id", this.getJob_id());
        Prefs.with(context).save("obvalin_notification_start_address", this.start_address);
        Prefs.with(context).save("obvalin_notification_accept_button", this.getAccept_button());
        Prefs.with(context).save("obvalin_notification_end_time", this.end_time);
        Prefs.with(context).save("obvalin_notification_end_address", this.end_address);
        Prefs.with(context).save("obvalin_notification_message", this.message);
        Prefs.with(context).save("obvalin_customer_name", this.cust_name);
        Prefs.with(context).save("obvalin_pick_name", this.pick_name);
        Prefs.with(context).save("obvalin_notification_created_time_stamp", this.d);
        // arrived_at is saved as a long from Utils.toLong, which matches the getLong read.
        Prefs.with(context).save("obvalin_notification_arrived_time_stamp", this.getArrived_at());
        Prefs.with(context).save("obvalin_notification_is_available", this.getIs_available());
        // The timer is saved as the number getTimer produces, so for example a stored "-5" comes
        // back as 5.
        Prefs.with(context).save("obvalin_notification_validity_timer", this.getTimer());
        Prefs.with(context).save("vertical", vertical);
        // A null m is saved as "" because getAdditionalFields replaces null.
        Prefs.with(context).save("obvalin_notification_additional_fields", this.getAdditionalFields());
        // Written last, so the slot is marked available only after every field above has been
        // saved.
        Prefs.with(context).save("obvalin_notification_available", true);
    }

    /**
     * Returns the same value as getM; both turn a null m into "".
     */
    public String getAdditionalFields() {
        return m == null ? "" : m;
    }

    public void setAdditionalFields(String additionalFields) {
        this.m = additionalFields;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }

    /**
     * Replaces every '-' with '0' before parsing: "30" gives 30, "-5" gives "05" and so 5, and
     * "1-2" gives "102". Text that is not a number, for example "abc", throws inside the try
     * block, and because the value is a String the method returns 0. A null timer fails on
     * replace; since null is not an instance of String, the value then goes to Utils.toLong.
     */
    public long getTimer() {
        try {
            return Long.valueOf(timer.replace("-", "0"));
        } catch (Exception e) {
            e.printStackTrace();
            return (timer instanceof String) ? 0 : Utils.toLong(timer);
        }
    }

    public String getTimeStamp() {
        return d;
    }

    public int getIs_available() {
        return Utils.toInt(is_available);
    }

    public void setIs_available(String is_available) {
        this.is_available = is_available;
    }

    /**
     * Maps the parsed int to a task type through Constants.TaskType.getTaskByValue; every switch
     * below branches on this result.
     */
    public Constants.TaskType getJob_type() {
        return Constants.TaskType.getTaskByValue(Utils.toInt(job_type));
    }

    public void setJob_type(String job_type) {

        this.job_type = job_type;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public int getFlag() {
        return Utils.toInt(flag);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    /**
     * Unlike getEnd_address, this passes the field through Utils.assign; getEnd_address returns
     * the raw field, which may be null.
     */
    public String getStart_address() {
        return Utils.assign(start_address);
    }

    public void setStart_address(String start_address) {
        this.start_address = start_address;
    }

    public int getAccept_button() {
        return Utils.toInt(accept_button);
    }

    public void setAccept_button(String accept_button) {
        this.accept_button = accept_button;
    }

    public String getEnd_time() {
        return Utils.assign(end_time);
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getEnd_address() {
        return end_address;
    }

    public void setEnd_address(String end_address) {
        this.end_address = end_address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getArrived_at() {
        return Utils.toLong(arrived_at);
    }

    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    public String getM() {
        return m == null ? "" : m;
    }

    /**
     * Only PICK_UP reads start_time; every other type, including the default branch, reads
     * end_time.
     */
    public long getValidityTimeStamp() {
        switch (getJob_type()) {
            case DELIVERY:
                return getValidityTimeStamp(end_time);
            case PICK_UP:
                return getValidityTimeStamp(start_time);
            case APPOINTMENT:
                return getValidityTimeStamp(end_time);
            case MOBILE_WORKFORCE:
                return getValidityTimeStamp(end_time);
            default:
                return getValidityTimeStamp(end_time);
        }
    }

    /**
     * returns the time stamp of the given task time, parsed up to the minutes;
     * the current time if it can't be parsed.
     *
     * @param time is the task's start or end time.
     */
    private long getValidityTimeStamp(String time) {
        // Parses with "yyyy-MM-dd HH:mm". SimpleDateFormat.parse(String) ignores text after the
        // match, so a value with seconds still parses and the seconds are dropped. If parsing
        // fails, the current time is returned, so an unreadable time is treated as the present
        // moment. A new formatter is made on each call and uses the device's default time zone.
        Date parse;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            parse = sdf.parse(Utils.assign(time));
        } catch (ParseException e) {
            parse = new Date();
            e.printStackTrace();
        }
        return parse.getTime();
    }

    /**
     * NONE returns null here, while getAddress falls back to end_address. The fields are returned
     * without Utils.assign, so the result can also be null for the other types.
     */
    public String getTaskAddress() {
        switch (getJob_type()) {
            case DELIVERY:
                return end_address;
            case PICK_UP:
                return start_address;
            case APPOINTMENT:
                return end_address;
            case MOBILE_WORKFORCE:
                return end_address;
            case NONE:
                return null;
            default:
                return end_address;
        }
    }

    /**
     * DELIVERY shows only the end time and PICK_UP only the start time. APPOINTMENT and
     * MOBILE_WORKFORCE show a "start - end" range, and any other type returns null.
     */
    public String getTime(Context context) {
        switch (getJob_type()) {
            case DELIVERY:
                return getEndTime(context);
            case PICK_UP:
                return getStartTime(context);
            case APPOINTMENT:
                return getStartTime(context) + " - " + getEndTime(context);
            case MOBILE_WORKFORCE:
                return getStartTime(context) + " - " + getEndTime(context);
            default:
                return null;
        }
    }

    private String getStartTime(Context context) {
        return getTime(start_time, context);
    }

    public String getEndTime(Context context) {
        return getTime(end_time, context);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss", so the seconds are part of the input, unlike the validity
     * parser, and formats the result with the app's configured time format.
     */
    private String getTime(String time, Context context) {
        Log.e(TAG, "getTime: " + time);
        time = Utils.assign(time);
        return dateUtils.parseDateAs(time, "yyyy-MM-dd HH:mm:ss", Dependencies.getTimeFormat(context));
    }

    /**
     * Picks the time field the same way as getValidityTimeStamp.
     */
    public String getDate(Context context) {
        switch (getJob_type()) {
            case DELIVERY:
                return getDate(end_time, context);
            case PICK_UP:
                return getDate(start_time, context);
            case APPOINTMENT:
                return getDate(end_time, context);
            case MOBILE_WORKFORCE:
                return getDate(end_time, context);
            default:
                return getDate(end_time, context);
        }
    }

    public String getDate() {
        switch (getJob_type()) {
            case DELIVERY:
                return getDate(end_time);
            case PICK_UP:
                return getDate(start_time);
            case APPOINTMENT:
                return getDate(end_time);
            case MOBILE_WORKFORCE:
                return getDate(end_time);
            default:
                return getDate(end_time);
        }
    }

    /**
     * Every case and the fallthrough return "dd MMM", so the configured date format does not
     * change the output. The switch compares the configured string exactly and is case-sensitive.
     */
    private String getDate(String date, Context context) {
        Log.e(TAG, "getDate: " + date);
        date = Utils.assign(date);
        String dateFormat = Dependencies.getDateFormat(context);
        switch (dateFormat) {
            case "dd mmm yyyy":
                return dateUtils.parseDateAs(date, "yyyy-MM-dd HH:mm:ss", "dd MMM");
            case "yyyy/mm/dd":
                return dateUtils.parseDateAs(date, "yyyy-MM-dd HH:mm:ss", "dd MMM");
            case "mm/dd/yyyy":
                return dateUtils.parseDateAs(date, "yyyy-MM-dd HH:mm:ss", "dd MMM");
        }
        return dateUtils.parseDateAs(date, "yyyy-MM-dd HH:mm:ss", "dd MMM");
    }

    /**
     * The same input pattern as above, but the output "dd MMM, yyyy" includes the year.
     */
    private String getDate(String date) {
        Log.e(TAG, "getDate: " + date);
        date = Utils.assign(date);
        return dateUtils.parseDateAs(date, "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy");
    }


    /**
     * Passes "No-Recipient" to Utils.assign as the fallback, then capitalises the words of
     * whichever value results.
     */
    public String getCust_name() {
        return Utils.capitaliseWords(Utils.assign(cust_name, "No-Recipient"));

    }

    public void setCust_name(String cust_name) {
        this.cust_name = cust_name;
    }

    public String getPick_name() {
        return Utils.capitaliseWords(Utils.assign(pick_name, "No-Recipient"));
    }

    public void setPick_name(String pick_name) {
        this.pick_name = pick_name;
    }

    /**
     * Chooses a side the same way as getTaskAddress, but passes the value through Utils.assign and
     * falls back to end_address for NONE instead of returning null.
     */
    public String getAddress() {
        switch (getJob_type()) {
            case DELIVERY:
                return Utils.assign(end_address);
            case PICK_UP:
                return Utils.assign(start_address);
            case APPOINTMENT:
                return Utils.assign(end_address);
            case MOBILE_WORKFORCE:
                return Utils.assign(end_address);
            default:
                return Utils.assign(end_address);
        }
    }

    public boolean isAnimate() {
        return isAnimate;
    }

    public void setAnimate(boolean animate) {
        isAnimate = animate;
    }

    public void setD(String d) {
        this.d = d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the Parcel layout that the protected constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_type);
        dest.writeString(start_time);
        dest.writeString(flag);
        dest.writeInt(job_id);
        dest.writeString(start_address);
        dest.writeString(accept_button);
        dest.writeString(end_time);
        dest.writeString(end_address);
        dest.writeString(message);
        dest.writeString(cust_name);
        dest.writeString(pick_name);
        dest.writeString(d);
        dest.writeString(arrived_at);
        dest.writeString(is_available);
        dest.writeString(timer);
        dest.writeByte((byte) (isAnimate ? 1 : 0));
        dest.writeByte((byte) (isTimerRunning ? 1 : 0));
        dest.writeString(m);
        dest.writeString(battery_usage);
        dest.writeString(vertical);
        dest.writeTypedList(jobs);
        dest.writeInt(registration_status);
        dest.writeString(admin_action_message);
        dest.writeString(name);
        dest.writeIntArray(job_ids);
    }

    /**
     * A new NotificationOperations is made for each call, and this whole object is given to it.
     */
    public void saveToDatabase(Context context) {
        new NotificationOperations(context).saveNotification(this);
    }

    /**
     * Deletes by job id as a string, for example 42 becomes "42". The notification badge is
     * refreshed only when the context is a HomeActivity.
     */
    public void removeFromDatabase(Context context) {
        new NotificationOperations(context).deleteNotifications(job_id + "");
        if (context instanceof HomeActivity) {
            ((HomeActivity) context).manageNotificationBadge();
        }
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public void setTimerRunning(boolean timerRunning) {
        isTimerRunning = timerRunning;
    }

    /**
     * tells whether task has a delivery side or not.
     */
    public boolean hasDelivery() {
        // True only for PICK_UP tasks whose end address is non-blank after trimming; an address of
        // only spaces counts as empty.
        return getJob_type() == Constants.TaskType.PICK_UP && !Utils.assign(end_address).trim().isEmpty();
    }

    /**
     * @return {@link Constants.TaskStatus}
     */
    public int getNextPositiveStatus() {
        // accept_button 2 gives STARTED; 0, 1 or any other parsed value gives ACCEPTED.
        final int accept_button = getAccept_button();
        if (accept_button == 2)
            return Constants.TaskStatus.STARTED.value;
        else
            return Constants.TaskStatus.ACCEPTED.value;
    }

    /**
     * 1 shows ACCEPTED and 2 shows STARTED; 0 and any other value show ACKNOWLEDGED.
     */
    public String getPositiveButtonText(Context context) {
        final int accept_button = getAccept_button();
        switch (accept_button) {
            case 1:
                return Constants.TaskStatus.ACCEPTED.getActive(context);
            case 2:
                return Constants.TaskStatus.STARTED.getActive(context);
            case 0:
            default:
                return Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
        }
    }

    /**
     * @return {@link Constants.TaskStatus}
     */
    public int getNextNegativeStatus() {
        // 1 gives DECLINED and 2 gives CANCELED; any other value, including 0, gives NONE.
        final int accept_button = getAccept_button();

        switch (accept_button) {
            case 1:
                return Constants.TaskStatus.DECLINED.value;
            case 2:
                return Constants.TaskStatus.CANCELED.value;
            default:
                return Constants.TaskStatus.NONE.value;
        }
    }

    /**
     * Only 2 shows CANCELED; every other value shows DECLINED, so for accept_button 0 the label is
     * DECLINED while getNextNegativeStatus returns NONE.
     */
    public String getNegativeButtonText(Context context) {
        final int accept_button = getAccept_button();

        switch (accept_button) {
            case 2:
                return Constants.TaskStatus.CANCELED.getActive(context);
            case 1:
            case 0:
            default:
                return Constants.TaskStatus.DECLINED.getActive(context);
        }

    }

    /**
     * Needs both addresses non-empty after Utils.assign; unlike hasDelivery, it does not trim them
     * first.
     */
    public boolean isMultiTask() {
        return !Utils.assign(start_address).isEmpty() && !Utils.assign(end_address).isEmpty();
    }

    public boolean isTaxiTask() {
        // True only for "1", compared ignoring case; a null vertical gives false.
        return vertical != null && vertical.equalsIgnoreCase("1");
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    public int getBattery_usage() {
        return Utils.toInt(battery_usage);
    }

    /**
     * Returns the stored list itself, which is null when the Parcel carried none.
     */
    public List<NewTask> getJobs() {
        return jobs;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        this.registration_status = registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    public int[] getJob_ids() {
        return job_ids;
    }

    public void setJob_ids(int[] job_ids) {
        this.job_ids = job_ids;
    }
}
