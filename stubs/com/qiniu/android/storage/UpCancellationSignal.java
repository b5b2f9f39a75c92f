/*
 * Stand-in for the Qiniu Android SDK's UpCancellationSignal (see UploadManager).
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    /** Asked before each piece of the file is sent; true stops the upload. */
    boolean isCancelled();
}
