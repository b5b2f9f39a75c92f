/*
 * Wraps one SQLHelper in a lazily made shared instance. The save methods only insert rows, so
 * replacing everything means calling deleteAllChannel first and then saving each list. Which list
 * a row belongs to comes from each item's selected field, not from which save method was used.
 */
package com.syretec.dnapp.view.tab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the course channels in SQLite: the user's channels (the tabs, in order) and the others.
 * getManage creates the one manager and sets channelManage.
 */
public class ChannelManage {
    public static ChannelManage channelManage;
    private final SQLHelper helper;

    private ChannelManage(SQLHelper helper) {
        this.helper = helper;
    }

    /**
     * Only the first call's helper is kept; later helpers are ignored.
     */
    public static ChannelManage getManage(SQLHelper helper) {
        if (channelManage == null) {
            channelManage = new ChannelManage(helper);
        }
        return channelManage;
    }

    public void deleteAllChannel() {
        helper.getWritableDatabase().delete(SQLHelper.TABLE_CHANNEL, null, null);
    }

    public void saveUserChannel(List<ChannelItem> items) {
        save(items);
    }

    public void saveOtherChannel(List<ChannelItem> items) {
        save(items);
    }

    /**
     * The user's channels (selected 1) in the order they were saved.
     */
    public List<ChannelItem> getUserChannel() {
        List<ChannelItem> items = new ArrayList<>();
        // orderId is the item's position in the list it was saved with, and _id breaks ties in
        // insert order.
        Cursor cursor = helper.getReadableDatabase().query(SQLHelper.TABLE_CHANNEL, new String[]{"id", "name", "selected"},
                "selected = ?", new String[]{"1"}, null, null, "orderId, _id");
        while (cursor.moveToNext()) {
            items.add(new ChannelItem(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
        }
        cursor.close();
        return items;
    }

    private void save(List<ChannelItem> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (int i = 0; i < items.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("id", items.get(i).id);
            values.put("name", items.get(i).name);
            // Each save numbers from 0: saving [A, B] and then [C] gives orderIds 0, 1 and 0.
            values.put("orderId", i);
            values.put("selected", items.get(i).selected);
            // Each insert is its own statement, with no transaction around the loop.
            db.insert(SQLHelper.TABLE_CHANNEL, null, values);
        }
    }
}
