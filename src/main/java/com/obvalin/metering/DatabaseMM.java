/*
 * Keeps a metering app's persistent state in one SQLite database: a single-row running total
 * distance, a single-row on/off metering state, and a table of recorded path segments with
 * location and device details. getInstance returns one process-wide instance, and every method on
 * it shares one writable connection. After close, the next getInstance call builds a fresh
 * instance. Segments are inserted unacknowledged and read back through
 * getCurrentPathItemsFromCursor, which groups child segments under their parent and stops at the
 * first incomplete one. They are then marked acknowledged by id, and the table is dropped and
 * recreated once the unacknowledged backlog is empty or large.
 */
package com.obvalin.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.utility.Log;

import java.util.ArrayList;

public class DatabaseMM {

    private static final String DATABASE_NAME = "metermap_database";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only creates missing tables.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Holds at most one row after updateTotalDistance, which deletes before inserting; the value
     * sits in a TEXT column and is parsed back to double on read.
     */
    private static final String TABLE_TOTAL_DISTANCE = "table_total_distance";
    private static final String TOTAL_DISTANCE = "total_distance";

    /**
     * Meant to hold one row: updateMetringState updates every row and inserts only when none
     * exist.
     */
    private static final String TABLE_METERING_STATE = "table_metering_state";
    private static final String METERING_STATE = "metering_state";

    /**
     * Values written as the metering state; getMetringState returns OFF when no row exists yet.
     */
    public static final String ON = "on";
    public static final String OFF = "off";

    /**
     * getCurrentPathItemsFromCursor treats parent_id -1 as a top-level segment and any other value
     * as the id of a parent segment; the flag columns hold 0 or non-zero integers.
     */
    private static final String TABLE_CURRENT_PATH = "table_current_path";
    private static final String ID = "id";
    private static final String PARENT_ID = "parent_id";
    private static final String SLAT = "slat";
    private static final String SLNG = "slng";
    private static final String DLAT = "dlat";
    private static final String DLNG = "dlng";
    private static final String DISP = "disp";
    private static final String SECTION_INCOMPLETE = "section_incomplete";
    private static final String GOOGLE_PATH = "google_path";
    private static final String ACKNOWLEDGED = "acknowledged";
    private static final String TIMESTAMP = "timestamp";
    private static final String COL_IS_MOCK = "is_mock";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_IS_HIGH_ACCURACY = "is_high_accuracy";
    private static final String COL_SPEED = "speed";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_INTERNET_AVAILABLE = "is_internet_available";
    private static final String COL_BATTERY_LEVEL = "battery_level";
    private static final String COL_BEARING = "bearing";


    /**
     * Process-wide instance, built lazily by getInstance and replaced when its connection has been
     * closed.
     */
    private static DatabaseMM dbInstance;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Opening the writable connection triggers DbHelper.onCreate or onUpgrade when needed.
     * createAllTables then runs again so every table exists on each open, even one dropped since
     * the file was created.
     */
    private DatabaseMM(Context context) {
        dbHelper = new DbHelper(context);
        database = dbHelper.getWritableDatabase();
        createAllTables(database);
    }

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS, so running this on each open, on upgrade or
     * after the path table is dropped leaves existing tables and their rows untouched; it does not
     * add columns to an existing table.
     */
    private static void createAllTables(SQLiteDatabase database) {
        String createTable = " CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL_DISTANCE + " ("
                + TOTAL_DISTANCE + " TEXT);";
        database.execSQL(createTable);
        createTable = " CREATE TABLE IF NOT EXISTS " + TABLE_METERING_STATE + " ("
                + METERING_STATE + " TEXT);";
        database.execSQL(createTable);
        createTable = " CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_PATH + " ("
                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + PARENT_ID + " INTEGER, "
                        + SLAT + " REAL, "
                        + SLNG + " REAL, "
                        + DLAT + " REAL, "
                        + DLNG + " REAL, "
                        + DISP + " REAL, "
                        + SECTION_INCOMPLETE + " INTEGER, "
                        + GOOGLE_PATH + " INTEGER, "
                        + ACKNOWLEDGED + " INTEGER, "
                        + TIMESTAMP + " INT8, "
                        + COL_IS_MOCK + " INTEGER, "
                        + COL_ACCURACY + " REAL,"
                        + COL_IS_HIGH_ACCURACY + " INTEGER,"
                        + COL_SPEED + " REAL,"
                        + COL_ALTITUDE + " REAL,"
                        + COL_INTERNET_AVAILABLE + " INTEGER,"
                        + COL_BATTERY_LEVEL + " INTEGER,"
                        + COL_BEARING + " REAL"
                        + ");";
        database.execSQL(createTable);
    }

    /**
     * Builds the instance on the first call and rebuilds it when the held connection has been
     * closed, for example by close(). The context passed to a later call is used only when such a
     * rebuild happens.
     */
    public static DatabaseMM getInstance(Context context) {
        if (dbInstance == null) {
            dbInstance = new DatabaseMM(context);
        } else if (!dbInstance.database.isOpen()) {
            dbInstance = null;
            dbInstance = new DatabaseMM(context);
        }
        return dbInstance;
    }

    /**
     * Closes the shared connection but leaves dbInstance set; the next getInstance call sees it
     * closed and replaces it. A reference kept from before this still points at the closed
     * connection.
     */
    public void close() {
        database.close();
        dbHelper.close();
        System.gc();
    }

    /**
     * Returns 0 when the table is empty or when reading or parsing throws. For example, a stored
     * 12.5 comes back as the text "12.5" and is parsed to 12.5.
     */
    public double getTotalDistance() {
        double distance = 0;
        try {
            String[] columns = new String[]{TOTAL_DISTANCE};
            Cursor cursor = database.query(TABLE_TOTAL_DISTANCE, columns, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                distance = Double.parseDouble(cursor.getString(cursor.getColumnIndex(TOTAL_DISTANCE)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * Deleting every row before the insert keeps the table at a single row, so getTotalDistance
     * always reads the latest value.
     */
    public void updateTotalDistance(double totalDistance) {
        try {
            deleteTotalDistance();
            ContentValues contentValues = new ContentValues();
            contentValues.put(TOTAL_DISTANCE, totalDistance);
            database.insert(TABLE_TOTAL_DISTANCE, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int deleteTotalDistance() {
        int delete = 0;
        try {
            delete = database.delete(TABLE_TOTAL_DISTANCE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete;
    }

    /**
     * Defaults to OFF when no row exists. Unlike the other methods it has no catch, so a query
     * failure reaches the caller.
     */
    public String getMetringState() {
        String meteringState = OFF;
        String[] columns = new String[]{METERING_STATE};
        Cursor cursor = database.query(TABLE_METERING_STATE, columns, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            meteringState = cursor.getString(cursor.getColumnIndex(METERING_STATE));
        }
        cursor.close();
        return meteringState;
    }

    /**
     * Returns the number of rows updated, 1 after inserting the first row, or 0 if an exception
     * was caught.
     */
    public int updateMetringState(String state) {
        int update = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(METERING_STATE, state);
            update = database.update(TABLE_METERING_STATE, contentValues, null, null);
            if (update == 0) {
                database.insert(TABLE_METERING_STATE, null, contentValues);
                update = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * acknowledged is always written as 0, so the new row is picked up by
     * getCurrentPathItemsToUpload. Returns the new row id, or -1 when the insert fails or throws.
     */
    public long insertCurrentPathItem(long parentId, double sLat, double sLng, double dLat, double dLng, double disp,
                                      int isSectionIncomplete, int isGooglePath, long timestamp,
                                      int isMockLocation, double accuracy, int isHighAccuracy, double speed, double altitude,
                                      int is_internet_available, int battery_level, float bearing) {
        long id = -1L;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARENT_ID, parentId);
            contentValues.put(SLAT, sLat);
            contentValues.put(SLNG, sLng);
            contentValues.put(DLAT, dLat);
            contentValues.put(DLNG, dLng);
            contentValues.put(DISP, disp);
            contentValues.put(SECTION_INCOMPLETE, isSectionIncomplete);
            contentValues.put(GOOGLE_PATH, isGooglePath);
            contentValues.put(ACKNOWLEDGED, 0);
            contentValues.put(TIMESTAMP, timestamp);
            contentValues.put(COL_IS_MOCK, isMockLocation);
            contentValues.put(COL_ACCURACY, accuracy);
            contentValues.put(COL_IS_HIGH_ACCURACY, isHighAccuracy);
            contentValues.put(COL_SPEED, speed);
            contentValues.put(COL_ALTITUDE, altitude);
            contentValues.put(COL_INTERNET_AVAILABLE, is_internet_available);
            contentValues.put(COL_BATTERY_LEVEL, battery_level);
            contentValues.put(COL_BEARING, bearing);

            id = database.insert(TABLE_CURRENT_PATH, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the number of rows changed: 0 when no row has this id or on error. While a row is
     * marked incomplete, the readers stop at it.
     */
    public int updateCurrentPathItemSectionIncomplete(long id, int isSectionIncomplete) {
        int update = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SECTION_INCOMPLETE, isSectionIncomplete);
            update = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Also sets google_path, which decides whether getCurrentPathItemsFromCursor collects the rows
     * naming this one as parent.
     */
    public int updateCurrentPathItemSectionIncompleteAndGooglePath(long id, int isSectionIncomplete, int fromApi) {
        int update = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SECTION_INCOMPLETE, isSectionIncomplete);
            contentValues.put(GOOGLE_PATH, fromApi);
            update = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Rows set to non-zero here are excluded from getCurrentPathItemsToUpload.
     */
    public int updateCurrentPathItemAcknowledged(long id, int isAcknowledged) {
        int update = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACKNOWLEDGED, isAcknowledged);
            update = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Builds the IN list from the list's toString. For example, ids [3, 7, 9] print as "[3, 7,
     * 9]"; the brackets are cut off, giving the clause "id in(3, 7, 9)". Returns the number of
     * rows changed.
     */
    public int updateCurrentPathItemAcknowledgedForArray(ArrayList<Long> ids, int isAcknowledged) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACKNOWLEDGED, isAcknowledged);
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues,
                    ID + " in(" + ids.toString().substring(1, ids.toString().length() - 1) + ")", null);
            Log.e("rowsAffected", "=" + rowsAffected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * Reads every row regardless of acknowledged, then filters and groups them through
     * getCurrentPathItemsFromCursor; returns an empty list on error.
     */
    public ArrayList<CurrentPathItem> getCurrentPathItemsSaved() {
        String[] columns = null;
        ArrayList<CurrentPathItem> itemsArray = new ArrayList<>();
        try {
            columns = new String[]{ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED,
                    TIMESTAMP,COL_IS_MOCK, COL_ACCURACY,COL_IS_HIGH_ACCURACY,COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE
                    , COL_BATTERY_LEVEL, COL_BEARING};

            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, null, null, null, null, null);

            itemsArray.addAll(getCurrentPathItemsFromCursor(cursor));
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return itemsArray;
    }


    /**
     * Reads only unacknowledged rows and returns at most 900 items. When grouping yields more, it
     * reads the same cursor again from its first row and keeps the first 900. Returns an empty
     * list on error.
     */
    public ArrayList<CurrentPathItem> getCurrentPathItemsToUpload() {
        String[] columns = null;
        ArrayList<CurrentPathItem> itemsArray = new ArrayList<>();
        try {
            columns = new String[]{ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED,
                    TIMESTAMP,COL_IS_MOCK, COL_ACCURACY,COL_IS_HIGH_ACCURACY,COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE
                    , COL_BATTERY_LEVEL, COL_BEARING};
            String selection = ACKNOWLEDGED + "=0";

            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, selection, null, null, null, null);

            itemsArray.addAll(getCurrentPathItemsFromCursor(cursor));
            if(itemsArray.size() > 900){
                itemsArray.clear();
                itemsArray.addAll(getCurrentPathItemsFromCursor(cursor).subList(0, 900));
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return itemsArray;
    }

    /**
     * Walks rows in query order up to the first one with a non-zero section_incomplete. A row with
     * parent_id -1 is added directly; other rows are added only when found under a parent whose
     * google_path is 1. Example: rows (1, parent -1, google 1), (2, parent 1), (3, parent 1), (4,
     * parent -1, google 0) give 1, 2, 3, 4. If row 3 were incomplete, the result would be 1, 2
     * only, since both the inner and the outer scans stop there.
     */
    private ArrayList<CurrentPathItem> getCurrentPathItemsFromCursor(Cursor cursor) {
        ArrayList<CurrentPathItem> itemsArray = new ArrayList<>();
        if (cursor.getCount() > 0) {
            try {
                int indexId = cursor.getColumnIndex(ID);
                int indexParentId = cursor.getColumnIndex(PARENT_ID);
                int indexSLat = cursor.getColumnIndex(SLAT);
                int indexSLng = cursor.getColumnIndex(SLNG);
                int indexDLat = cursor.getColumnIndex(DLAT);
                int indexDLng = cursor.getColumnIndex(DLNG);
                int indexSectionIncomplete = cursor.getColumnIndex(SECTION_INCOMPLETE);
                int indexGooglePath = cursor.getColumnIndex(GOOGLE_PATH);
                int indexAcknowledged = cursor.getColumnIndex(ACKNOWLEDGED);
                int indexDisp = cursor.getColumnIndex(DISP);
                int indexTimestamp = cursor.getColumnIndex(TIMESTAMP);
                int indexIsMock = cursor.getColumnIndex(COL_IS_MOCK);
                int indexAccuracy = cursor.getColumnIndex(COL_ACCURACY);
                int indexIsHighAccuracy = cursor.getColumnIndex(COL_IS_HIGH_ACCURACY);
                int indexSpeed = cursor.getColumnIndex(COL_SPEED);
                int indexAltitude = cursor.getColumnIndex(COL_ALTITUDE);
                int indexInternetAvailable = cursor.getColumnIndex(COL_INTERNET_AVAILABLE);
                int indexBatteryLevel = cursor.getColumnIndex(COL_BATTERY_LEVEL);
                int indexBearing = cursor.getColumnIndex(COL_BEARING);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        // stop at the first incomplete section
                        if (cursor.getInt(indexSectionIncomplete) != 0) {
                            break;
                        }
                        CurrentPathItem item = null;
                        item = new CurrentPathItem(
                                cursor.getLong(indexId),
                                cursor.getLong(indexParentId),
                                cursor.getDouble(indexSLat),
                                cursor.getDouble(indexSLng),
                                cursor.getDouble(indexDLat),
                                cursor.getDouble(indexDLng),
                                cursor.getDouble(indexDisp),
                                cursor.getInt(indexSectionIncomplete),
                                cursor.getInt(indexGooglePath),
                                cursor.getInt(indexAcknowledged),
                                cursor.getLong(indexTimestamp),
                                cursor.getInt(indexIsMock),
                                cursor.getDouble(indexAccuracy),
                                cursor.getInt(indexIsHighAccuracy),
                                cursor.getDouble(indexSpeed),
                                cursor.getDouble(indexAltitude),
                                cursor.getInt(indexInternetAvailable),
                                cursor.getInt(indexBatteryLevel),
                                cursor.getFloat(indexBearing));
                        // The outer pass takes only top-level rows; child rows come only from the
                        // inner scan below.
                        if (-1L == item.parentId) {
                            itemsArray.add(item);
                        }
                        // moveToPosition to the current position does not advance, so the scan
                        // starts at this same row and runs to the end or to the first incomplete
                        // row. It collects every row whose parent id equals this row's id.
                        if (1 == item.googlePath) {
                            long pathId = item.id;
                            int position = cursor.getPosition();
                            cursor.moveToPosition(position);
                            while (!cursor.isAfterLast()) {
                                try {
                                    if (cursor.getInt(indexSectionIncomplete) != 0) {
                                        break;
                                    }
                                    item = new CurrentPathItem(
                                            cursor.getLong(indexId),
                                            cursor.getLong(indexParentId),
                                            cursor.getDouble(indexSLat),
                                            cursor.getDouble(indexSLng),
                                            cursor.getDouble(indexDLat),
                                            cursor.getDouble(indexDLng),
                                            cursor.getDouble(indexDisp),
                                            cursor.getInt(indexSectionIncomplete),
                                            cursor.getInt(indexGooglePath),
                                            cursor.getInt(indexAcknowledged),
                                            cursor.getLong(indexTimestamp),
                                            cursor.getInt(indexIsMock),
                                            cursor.getDouble(indexAccuracy),
                                            cursor.getInt(indexIsHighAccuracy),
                                            cursor.getDouble(indexSpeed),
                                            cursor.getDouble(indexAltitude),
                                            cursor.getInt(indexInternetAvailable),
                                            cursor.getInt(indexBatteryLevel),
                                            cursor.getFloat(indexBearing));
                                    if (pathId == item.parentId) {
                                        itemsArray.add(item);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                cursor.moveToNext();
                            }
                            // Returns the cursor to the parent row, so the outer loop continues
                            // right after it. The outer loop then visits the children again but
                            // does not re-add them, because their parent id is not -1.
                            cursor.moveToPosition(position);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return itemsArray;
    }

    /**
     * Clears the path table only when the unacknowledged backlog is empty or at least 800 items.
     * Because the read caps at 900, a full batch counts. Otherwise all rows are kept. Each
     * getCurrentPathItemsToUpload call re-reads the table, and the clearing drops the table and
     * recreates it through createAllTables.
     */
    public void deleteAllCurrentPathItems() {
        try {
            if (getCurrentPathItemsToUpload().size() >= 800 || getCurrentPathItemsToUpload().isEmpty()) {
                database.delete(TABLE_CURRENT_PATH, null, null);
                database.execSQL("DROP TABLE "+TABLE_CURRENT_PATH);
                createAllTables(database);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database file; both onCreate and onUpgrade only create missing tables, so a
     * version change keeps existing rows and columns as they are.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            createAllTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onCreate(database);
        }
    }
}
