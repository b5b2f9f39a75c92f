/*
 * Fills its static fields in onCreate, before any activity is created. That lets BaseActivity add
 * itself to the list, and lets other code reach the context and the main-thread handler through
 * static getters.
 */
package com.syretec.dnapp.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syretec.dnapp.view.tab.SQLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the app context, the main thread and its handler, and the open
 * activities in the order they were created.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;
    private static Context appContext;
    private static Thread mainThread;
    private static long mainThreadId;
    private static Handler handler;
    private static List<Activity> activityList;
    private SQLHelper sqlHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        mainThread = Thread.currentThread();
        // AppUtils.isMainThread compares this with Process.myTid(), so it is the thread's tid.
        mainThreadId = android.os.Process.myTid();
        // Bound to the main looper, so anything posted through it runs on the UI thread, whichever
        // thread posts it.
        handler = new Handler(Looper.getMainLooper());
        activityList = new ArrayList<>();
        // Universal Image Loader gets its default configuration here, before any screen uses it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * The app's local database helper, created on first use.
     */
    public SQLHelper getSqlHelper() {
        // Created once and reused, so later calls return the same helper.
        if (sqlHelper == null) {
            sqlHelper = new SQLHelper(this);
        }
        return sqlHelper;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Thread getMainThread() {
        return mainThread;
    }

    public static long getMainThreadId() {
        return mainThreadId;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static List<Activity> getActivityList() {
        // The live list, not a copy: BaseActivity adds and removes through it directly.
        return activityList;
    }
}
