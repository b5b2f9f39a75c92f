/*
 * Creates the channel table in the database file dnapp.db at schema version 1 and rebuilds it from
 * scratch on any version change.
 */
package com.syretec.dnapp.view.tab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. Table channel holds the course channels in their order.
 */
public class SQLHelper extends SQLiteOpenHelper {
    static final String TABLE_CHANNEL = "channel";

    public SQLHelper(Context context) {
        super(context, "dnapp.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the row key; id is the channel's own id and may repeat across rows.
        db.execSQL("CREATE TABLE " + TABLE_CHANNEL
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, orderId INTEGER, selected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every saved channel.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
        onCreate(db);
    }
}
