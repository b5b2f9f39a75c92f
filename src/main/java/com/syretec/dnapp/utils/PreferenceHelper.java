/*
 * Reads and writes string and boolean values in one private SharedPreferences file, opened on
 * first use and cached in a static field. Writes call commit, so they finish on the calling thread
 * before returning.
 */
package com.syretec.dnapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存取参数
 */

public class PreferenceHelper {
    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            Context context = AppUtils.getContext();
            prefs = context.getSharedPreferences("huadou_data", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getString(String key) {
        SharedPreferences prefs = getPrefs();
        // Missing keys read as "", so callers cannot tell an unset key from a stored empty string.
        return prefs.getString(key, "");
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(key, value);
        edit.commit();
    }


    /**
     * Returns false for a missing key and also when reading fails, such as when the key holds a
     * non-boolean value.
     */
    public static boolean getBoolean(String key) {
        boolean aBoolean = false;
        try {
            SharedPreferences prefs = getPrefs();
            aBoolean = prefs.getBoolean(key, false);
        } catch (Exception e) {
        }
        return aBoolean;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
