package com.syretec.dnapp.utils;

import android.util.Log;

/**
 * Writes debug lines to the log under one tag. log holds the logic; the other names hand on to it.
 */
public class LogUtils {
    private static final String TAG = "dnapp";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        log(msg);
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void print(String msg) {
        log(msg);
    }

    public static void info(String msg) {
        log(msg);
    }

    public static void warn(String msg) {
        log(msg);
    }
}
