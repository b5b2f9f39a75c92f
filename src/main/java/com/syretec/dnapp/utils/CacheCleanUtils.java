package com.syretec.dnapp.utils;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folders: the internal and external cache dirs and FileUtils' cache.
 */
public class CacheCleanUtils {
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        deleteContents(new File(FileUtils.getCachePath()));
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
