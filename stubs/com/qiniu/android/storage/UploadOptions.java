/*
 * Stand-in for the Qiniu Android SDK's UploadOptions (see UploadManager).
 */
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
    /** Extra form fields sent with the file. */
    public final Map<String, String> params;
    /** The file's content type; null sends application/octet-stream. */
    public final String mimeType;
    /** Kept only: the stand-in's upload goes over the local link and is not CRC-checked. */
    public final boolean checkCrc;
    public final UpProgressHandler progressHandler;
    public final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        // Kept as given, so every entry is sent; Qiniu's UploadOptions keeps only "x:" keys with
        // non-empty values.
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
