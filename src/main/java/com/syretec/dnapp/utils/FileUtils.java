package com.syretec.dnapp.utils;

import java.io.File;

/**
 * The app's own folders, each ending in a separator so callers can append a file name. Both lie
 * in the app's external files dir (or its files dir when there is none), which res/xml/file_paths
 * shares through the FileProvider.
 */
public class FileUtils {
    public static String getBasePath() {
        File dir = AppUtils.getContext().getExternalFilesDir(null);
        if (dir == null) {
            dir = AppUtils.getContext().getFilesDir();
        }
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public static String getCachePath() {
        File dir = new File(getBasePath() + "cache");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
