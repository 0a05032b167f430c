package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's SQLite database: the notification table keeps each received push message's JSON. */
public class GalridexDbUtility extends SQLiteOpenHelper {

    private static final String DB_NAME = "galridex.db";
    private static final int DB_VERSION = 1;

    private GalridexDbUtility(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the message's JSON as a new row of the notification table; returns the row's id (-1 on failure). */
    public static long saveDataInNotificationTable(Context context, String json) {
        ContentValues values = new ContentValues();
        values.put("data", json);
        try (GalridexDbUtility db = new GalridexDbUtility(context)) {
            return db.getWritableDatabase().insert("notifications", null, values);
        }
    }
}
