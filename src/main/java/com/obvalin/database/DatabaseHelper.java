/*
 * Owns the SQLite schema for the locations and notifications tables. Creation takes its DDL from
 * the two operations classes. Any version change, up or down, drops both tables and recreates them
 * empty, so every stored row is lost whenever DATABASE_VERSION changes.
 */
package com.obvalin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    // Database Information
    private static final String DATABASE_NAME = "obvalin.db";

    // database version
    private static final int DATABASE_VERSION = 7;

    public DatabaseHelper(Context context) {
        // No cursor factory is passed, so the default is used; changing DATABASE_VERSION makes the
        // next open run onUpgrade or onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LocationOperations.createTable());
        db.execSQL(NotificationOperations.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + LocationOperations.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NotificationOperations.TABLE_NAME);

        // Create tables again
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the drop-and-recreate path, so opening with a lower version also wipes
        // both tables instead of failing.
        onUpgrade(db, oldVersion, newVersion);
    }
}
