/*
 * Persists AppNotification objects in the app_notifications table and rebuilds them from it. The
 * constructor opens a writable database only when the shared static handle is missing or closed,
 * so instances reuse one connection, and it keeps the given Context for the date lookup during
 * saves. No method here closes the handle. Several model values are wrapped with Integer.valueOf
 * or Long.valueOf before insertion. Integer columns are turned back into strings for the model's
 * setters on read.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvalin.model.AppNotification;

import java.util.ArrayList;

public class NotificationOperations {

    // Table Name
    public static final String TABLE_NAME = "app_notifications";

    // Table columns
    private static final String COL_ID = "id";
    private static final String COL_JOB_TYPE = "job_type";
    private static final String COL_START_TIME = "col_start_time";
    private static final String COL_FLAG = "col_flag";
    private static final String COL_JOB_ID = "col_job_id";
    private static final String COL_START_ADDRESS = "col_start_address";
    private static final String COL_ACCEPT_BUTTON = "col_accept_button";
    private static final String COL_END_TIME = "col_end_time";
    private static final String COL_END_ADDRESS = "col_end_address";
    private static final String COL_MESSAGE = "col_message";
    private static final String COL_CUSTOMER_NAME = "col_cust_name";
    private static final String COL_DATE = "col_d";
    private static final String COL_ARRIVED_AT = "col_arrived_at";
    private static final String COL_IS_AVAILABLE = "col_is_available";
    private static final String COL_TIMER = "col_timer";
    private static final String COL_ADDITIONAL_FIELDS = "col_additional_fields";

    // Database object
    private static SQLiteDatabase database;

    // All Static variables
    private static String[] projection = {COL_ID, COL_JOB_TYPE, COL_START_TIME, COL_FLAG, COL_JOB_ID, COL_START_ADDRESS, COL_ACCEPT_BUTTON, COL_END_TIME, COL_END_ADDRESS, COL_MESSAGE, COL_CUSTOMER_NAME, COL_DATE, COL_ARRIVED_AT, COL_IS_AVAILABLE, COL_TIMER, COL_ADDITIONAL_FIELDS};

    /**
     * Kept only so saveNotification can pass it to getDate when computing the stored date.
     */
    private Context context;

    public NotificationOperations(Context context) {
        if (database == null || !database.isOpen()) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
        }
        this.context = context;
    }

    public long saveNotification(AppNotification appNotification) {
        ContentValues values = new ContentValues();
        // Stores the job type's value field rather than the object itself.
        values.put(COL_JOB_TYPE, Integer.valueOf(appNotification.getJob_type().value));
        values.put(COL_START_TIME, appNotification.getStart_time());
        values.put(COL_FLAG, Integer.valueOf(appNotification.getFlag()));
        values.put(COL_JOB_ID, Integer.valueOf(appNotification.getJob_id()));
        values.put(COL_START_ADDRESS, appNotification.getStart_address());
        values.put(COL_ACCEPT_BUTTON, Integer.valueOf(appNotification.getAccept_button()));
        values.put(COL_END_TIME, appNotification.getEnd_time());
        values.put(COL_END_ADDRESS, appNotification.getEnd_address());
        values.put(COL_MESSAGE, appNotification.getMessage());
        values.put(COL_CUSTOMER_NAME, appNotification.getCust_name());
        values.put(COL_DATE, appNotification.getDate(context));
        values.put(COL_ARRIVED_AT, Long.valueOf(appNotification.getArrived_at()));
        // If reading the availability throws, the trace is printed and the column is left out. The
        // row then holds NULL there, and on read getInt gives 0, so the model receives "0".
        try {
            values.put(COL_IS_AVAILABLE, Integer.valueOf(appNotification.getIs_available()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put(COL_TIMER, Long.valueOf(appNotification.getTimer()));
        values.put(COL_ADDITIONAL_FIELDS,appNotification.getAdditionalFields());

        // Returns the new row id, or -1 if the insert fails.
        long id = database.insert(TABLE_NAME, null, values);
        return id;
    }

    public ArrayList<AppNotification> getAllNotifications() {
        Cursor cursor = database.query(TABLE_NAME, projection, null, null, null, null, null);
        ArrayList<AppNotification> notifications = new ArrayList<>();

        // An empty table leaves the cursor after the last row at once, so the loop is skipped and
        // an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            AppNotification notification = new AppNotification();
            // Index 0, the id column, is skipped; the model is filled from index 1 onward.
            notification.setJob_type(String.valueOf(cursor.getInt(1)));
            notification.setStart_time(cursor.getString(2));
            notification.setFlag(String.valueOf(cursor.getInt(3)));
            notification.setJob_id(cursor.getInt(4));
            notification.setStart_address(cursor.getString(5));
            notification.setAccept_button(String.valueOf(cursor.getInt(6)));
            notification.setEnd_time(cursor.getString(7));
            notification.setEnd_address(cursor.getString(8));
            notification.setMessage(cursor.getString(9));
            notification.setCust_name(cursor.getString(10));
            notification.setD(cursor.getString(11));
            // Saved through Long.valueOf into a TEXT column, and read back as a string.
            notification.setArrived_at(cursor.getString(12));
            notification.setIs_available(String.valueOf(cursor.getInt(13)));
            notification.setTimer(String.valueOf(cursor.getInt(14)));
            notification.setAdditionalFields(cursor.getString(15));
            notifications.add(notification);
        }
        cursor.close();

        return notifications;
    }

    public void deleteNotifications(String id) {
        // A null id does nothing. Otherwise the id is bound as an argument against the job id
        // column, so every row for that job goes; for example, "42" deletes all rows whose job id
        // is 42.
        if (id != null)
            database.delete(TABLE_NAME, COL_JOB_ID + "=?", new String[]{id});
    }

    public void deleteAllNotifications() {
        // Clears the whole table and leaves the shared handle open.
        database.execSQL("DELETE FROM " + TABLE_NAME);
    }

    public static String createTable() {
        return "CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INT AUTO_INCREMENT PRIMARY KEY, "
                + COL_JOB_TYPE + " INT, "
                + COL_START_TIME + " TEXT, "
                + COL_FLAG + " INT, "
                + COL_JOB_ID + " INT, "
                + COL_START_ADDRESS + " TEXT, "
                + COL_ACCEPT_BUTTON + " INT, "
                + COL_END_TIME + " TEXT, "
                + COL_END_ADDRESS + " TEXT, "
                + COL_MESSAGE + " TEXT, "
                + COL_CUSTOMER_NAME + " TEXT, "
                + COL_DATE + " TEXT, "
                + COL_ARRIVED_AT + " TEXT, "
                + COL_IS_AVAILABLE + " TEXT, "
                + COL_TIMER + " INT, "
                + COL_ADDITIONAL_FIELDS + " TEXT "
                + ")";
    }
}
