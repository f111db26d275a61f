/*
 * Stores location samples in the locations table and reads them back into AppLocation objects. The
 * constructor opens a writable database through DatabaseHelper and puts it in a static field
 * shared by every instance, so each new instance replaces the handle the others use. saveLocation,
 * getAllLocations and the timestamped delete close that handle once they finish, so another
 * database call works only after a new instance has reopened it. Booleans are stored as 1 or 0 and
 * read back by comparing with 1.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.obvalin.model.AppLocation;
import com.obvalin.utility.Log;

import java.util.ArrayList;

public class LocationOperations {

    // Table Name
    public static final String TABLE_NAME = "locations";

    // Table columns
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_IS_MOCK = "is_mock";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_IS_HIGH_ACCURACY = "is_high_accuracy";
    private static final String COL_SPEED = "speed";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_INTERNET_AVAILABLE = "is_internet_available";
    private static final String COL_BATTERY_LEVEL = "battery_level";

    // Database object
    private static SQLiteDatabase database;

    // All Static variables
    private static String[] projection = {COL_TIMESTAMP, COL_LATITUDE, COL_LONGITUDE, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};

    private final String TAG = "LocationOperations";

    public LocationOperations(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public long saveLocation(AppLocation appLocation) {
        Log.e(TAG, "Saving Location: " + new Gson().toJson(appLocation));

        ContentValues values = new ContentValues();
        values.put(COL_TIMESTAMP, appLocation.getTimestamp());
        values.put(COL_LATITUDE, appLocation.getLatitude());
        values.put(COL_LONGITUDE, appLocation.getLongitude());
        // Boolean flags go into INT columns; for example, a mock fix is stored as 1 and a real one
        // as 0.
        values.put(COL_IS_MOCK, appLocation.isMock() ? 1 : 0);
        values.put(COL_ACCURACY, appLocation.getAccuracy());
        values.put(COL_IS_HIGH_ACCURACY, appLocation.isHighAccuracy() ? 1 : 0);
        values.put(COL_SPEED, appLocation.getSpeed());
        values.put(COL_ALTITUDE, appLocation.getAltitude());
        values.put(COL_INTERNET_AVAILABLE, appLocation.isInternetAvailable() ? 1 : 0);
        values.put(COL_BATTERY_LEVEL, appLocation.getBatteryLevel());

        // insert returns the new row id, or -1 when the insert fails, for example when the
        // timestamp, which is the primary key, already exists.
        long id = database.insert(TABLE_NAME, null, values);
        Log.e(TAG, "Location Inserted: " + id);
        database.close();
        return id;
    }

    public ArrayList<AppLocation> getAllLocations() {
        Cursor cursor = database.query(TABLE_NAME, projection, null, null, null, null, null);
        ArrayList<AppLocation> locations = new ArrayList<>();

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            AppLocation appLocation = new AppLocation();
            appLocation.setTimestamp(cursor.getLong(0));
            appLocation.setLatitude(cursor.getDouble(1));
            appLocation.setLongitude(cursor.getDouble(2));
            // Any stored value other than 1, including 0 or NULL, reads back as false.
            appLocation.setIsMock(cursor.getInt(3) == 1);
            appLocation.setAccuracy(cursor.getFloat(4));
            appLocation.setIsHighAccuracy(cursor.getInt(5) == 1);
            appLocation.setSpeed(cursor.getFloat(6));
            appLocation.setAltitude(cursor.getDouble(7));
            appLocation.setIsInternetAvailable(cursor.getInt(8) == 1);
            appLocation.setBatteryLevel(cursor.getInt(9));
            locations.add(appLocation);
        }
        cursor.close();
        database.close();
        return locations;
    }

    public void deleteAllLocations() {
        // Removes every row but leaves the shared handle open, unlike the other methods in this
        // class.
        database.execSQL("DELETE FROM " + TABLE_NAME);
    }

    public int deleteAllLocations(long timestamp) {
        // The timestamp is concatenated as a number into the WHERE clause, so rows at or before it
        // go; for example, 1000 removes rows stamped 1000 and earlier but keeps 1001. Returns the
        // number of rows deleted.
        int id = database.delete(TABLE_NAME, COL_TIMESTAMP + "<=" + timestamp, null);
        Log.e(TAG, "Locations Deleted: " + id);
        database.close();
        return id;
    }

    public static String createTable() {
        // Because timestamp is the primary key, two samples with the same timestamp cannot both be
        // stored; the second insert returns -1.
        return "CREATE TABLE " + TABLE_NAME + " ("
                + COL_TIMESTAMP + " INT8 PRIMARY KEY, "
                + COL_LATITUDE + " REAL, "
                + COL_LONGITUDE + " REAL, "
                + COL_IS_MOCK + " INT,"
                + COL_ACCURACY + " REAL,"
                + COL_IS_HIGH_ACCURACY + " INT,"
                + COL_SPEED + " REAL,"
                + COL_ALTITUDE + " REAL,"
                + COL_INTERNET_AVAILABLE + " INT,"
                + COL_BATTERY_LEVEL + " INT"
                + ")";
    }
}
