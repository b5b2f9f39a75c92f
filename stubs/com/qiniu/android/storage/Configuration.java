/*
 * Stand-in for the Qiniu Android SDK's upload settings (com.qiniu.android.storage.Configuration).
 * The stand-in UploadManager sends files to the backend stand-in at its own upload URL, so
 * useHttps and putThreshhold, which pick Qiniu's hosts and its chunked upload, are kept only.
 */
package com.qiniu.android.storage;

public final class Configuration {
    /** The file is streamed in pieces of this many bytes; progress and cancel are checked per piece. */
    public final int chunkSize;
    public final int putThreshold;
    /** Seconds. */
    public final int connectTimeout;
    /** Seconds. */
    public final int responseTimeout;
    public final boolean useHttps;

    private Configuration(Builder builder) {
        chunkSize = builder.chunkSize;
        putThreshold = builder.putThreshold;
        connectTimeout = builder.connectTimeout;
        responseTimeout = builder.responseTimeout;
        useHttps = builder.useHttps;
    }

    public static class Builder {
        private int chunkSize = 256 * 1024;
        private int putThreshold = 512 * 1024;
        private int connectTimeout = 10;
        private int responseTimeout = 60;
        private boolean useHttps;

        public Builder chunkSize(int size) {
            chunkSize = size;
            return this;
        }

        public Builder putThreshhold(int size) {
            putThreshold = size;
            return this;
        }

        public Builder connectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public Builder responseTimeout(int seconds) {
            responseTimeout = seconds;
            return this;
        }

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
