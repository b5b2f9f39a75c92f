/*
 * Stand-in for the Qiniu Android SDK's UpProgressHandler (see UploadManager).
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    /** Runs on the main thread; percent is the share of the file sent, from 0 to 1. */
    void progress(String key, double percent);
}
