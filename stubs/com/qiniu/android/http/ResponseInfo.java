/*
 * Stand-in for the Qiniu Android SDK's ResponseInfo (see com.qiniu.android.storage.UploadManager):
 * how an upload ended.
 */
package com.qiniu.android.http;

import java.util.Locale;

public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;

    /** The HTTP status, or NetworkError / Cancelled. */
    public final int statusCode;
    /** Null when the server stored the file. */
    public final String error;
    /** Seconds the upload took. */
    public final double duration;

    public ResponseInfo(int statusCode, String error, double duration) {
        this.statusCode = statusCode;
        this.error = error;
        this.duration = duration;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "{ResponseInfo: status:%d, error:%s, duration:%.3f s}", statusCode, error, duration);
    }
}
