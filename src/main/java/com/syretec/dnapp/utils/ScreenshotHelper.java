package com.syretec.dnapp.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches MediaStore for new images while started and reports each new screenshot's path: an
 * image added after start() whose path names a screenshot folder or file.
 */
public class ScreenshotHelper {
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot", "截屏", "截图"};

    public interface Callback {
        void onCaptured(String imagePath);
    }

    private final Context context;
    private Callback callback;
    private long startSeconds;
    private String lastPath;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            checkLatest();
        }
    };

    private ScreenshotHelper(Context context) {
        this.context = context;
    }

    public static ScreenshotHelper create(Context context) {
        return new ScreenshotHelper(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        startSeconds = System.currentTimeMillis() / 1000;
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void release() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    private void checkLatest() {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            if (path == null || cursor.getLong(1) < startSeconds || path.equals(lastPath)) {
                return;
            }
            String lower = path.toLowerCase();
            for (String keyword : KEYWORDS) {
                if (lower.contains(keyword)) {
                    lastPath = path;
                    if (callback != null) {
                        callback.onCaptured(path);
                    }
                    return;
                }
            }
        } finally {
            cursor.close();
        }
    }
}
