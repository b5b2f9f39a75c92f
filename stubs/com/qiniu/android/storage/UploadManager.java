/*
 * Stand-in for the Qiniu Android SDK's UploadManager. The real SDK can only reach Qiniu's cloud;
 * this one posts the file, its key and the upload token (multipart, over OkHttp) to the backend
 * stand-in, which checks the token and serves the file back under its key. Progress and cancel
 * go through UploadOptions; progress and complete run on the main thread.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public final class UploadManager {
    /** The backend stand-in's upload path; the system property dnapp.upload.url overrides it. */
    public static final String UPLOAD_URL = System.getProperty("dnapp.upload.url",
            System.getProperty("dnapp.base.url", "http://127.0.0.1:18080") + "/upload");

    private final Configuration config;
    private final OkHttpClient client;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
        client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * No arguments are checked here: an empty file is still posted and a null token goes as an
     * empty field, whereas Qiniu's UploadManager ends at once with an error ResponseInfo for a
     * null or empty file or a missing token.
     */
    public void put(final File file, final String key, String token, final UpCompletionHandler handler, UploadOptions options) {
        final UploadOptions opts = options != null ? options : new UploadOptions(null, null, false, null, null);
        final long start = System.currentTimeMillis();
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", key)
                .addFormDataPart("token", token == null ? "" : token);
        if (opts.params != null) {
            for (Map.Entry<String, String> param : opts.params.entrySet()) {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        body.addFormDataPart("file", file.getName(), new FileBody(file, key, opts));
        Request request = new Request.Builder().url(UPLOAD_URL).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                boolean cancelled = opts.cancellationSignal != null && opts.cancellationSignal.isCancelled();
                finish(cancelled ? ResponseInfo.Cancelled : ResponseInfo.NetworkError,
                        cancelled ? "cancelled by user" : e.toString(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject reply;
                try {
                    reply = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    finish(response.code(), "bad reply: " + e.getMessage(), null);
                    return;
                }
                String error = reply.has("error") ? reply.optString("error") : null;
                finish(response.code(), error, error == null ? reply : null);
            }

            private void finish(int status, String error, final JSONObject reply) {
                final ResponseInfo info = new ResponseInfo(status, error, (System.currentTimeMillis() - start) / 1000.0);
                main.post(new Runnable() {
                    public void run() {
                        handler.complete(key, info, reply);
                    }
                });
            }
        });
    }

    /** The file, sent in pieces of chunkSize bytes, with progress and cancel between pieces. */
    private final class FileBody extends RequestBody {
        private final File file;
        private final String key;
        private final UploadOptions opts;

        FileBody(File file, String key, UploadOptions opts) {
            this.file = file;
            this.key = key;
            this.opts = opts;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(opts.mimeType != null ? opts.mimeType : "application/octet-stream");
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = file.length();
            long sent = 0;
            byte[] piece = new byte[Math.max(1, config.chunkSize)];
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(piece)) > 0) {
                    if (opts.cancellationSignal != null && opts.cancellationSignal.isCancelled()) {
                        throw new IOException("cancelled by user");
                    }
                    sink.write(piece, 0, n);
                    sent += n;
                    if (opts.progressHandler != null) {
                        final double percent = (double) sent / total;
                        main.post(new Runnable() {
                            public void run() {
                                opts.progressHandler.progress(key, percent);
                            }
                        });
                    }
                }
            }
        }
    }
}
