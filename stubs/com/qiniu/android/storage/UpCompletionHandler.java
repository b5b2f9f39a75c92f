/*
 * Stand-in for the Qiniu Android SDK's UpCompletionHandler (see UploadManager).
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** Runs on the main thread when the upload ends; res is the server's reply when info.isOK(). */
    void complete(String key, ResponseInfo info, JSONObject res);
}
