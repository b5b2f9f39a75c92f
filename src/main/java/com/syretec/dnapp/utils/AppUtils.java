/*
 * Static helpers that reach the application context, main thread, main Handler and activity list
 * through BaseApplication, and the current activity through BaseActivity, so callers need no
 * Context of their own. The methods cover unit conversion, resource lookup, posting work to the
 * main thread, window and system-UI flags on the top activity, package version lookup, string
 * checks and formatting, video frame extraction and starting activities. Several of them catch
 * exceptions and return a default or do nothing.
 */
package com.syretec.dnapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    public static Context getContext() {
        return BaseApplication.getAppContext();
    }

    public static Thread getMainThread() {
        return BaseApplication.getMainThread();
    }

    public static long getMainThreadId() {
        return BaseApplication.getMainThreadId();
    }

    public static List<Activity> getActivities() {
        return BaseApplication.getActivityList();
    }

    /**
     * Converts density-independent pixels to pixels with the display density; adding 0.5 before
     * the int cast rounds half up for positive values, e.g. 11 dp at density 1.5 is 16.5, plus 0.5
     * is 17.0, giving 17.
     */
    public static int dp2px(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * Inverse of dp2px with the same rounding: 25 px at density 1.5 is 16.67, plus 0.5 is 17.17,
     * truncated to 17.
     */
    public static int px2dp(int px) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5);
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }


    public static Handler getMainHandler() {
        return BaseApplication.getHandler();
    }

    /**
     * post a runnable to the main looper（主线程）
     *
     * @return False if the looper is no longer accepting new messages,and the message won't be posted
     */
    public static boolean postDelayed(Runnable runnable, long delayedMillis) {
        return getMainHandler().postDelayed(runnable, delayedMillis);
    }

    /**
     * runnable 为post(runnable)的执行任务的对象
     * 如果在执行Runnable对象runnable前移除了它，那么系统不再执行runnable对象。
     */
    public static boolean post(Runnable runnable) {
        return getMainHandler().post(runnable);
    }

    /**
     * runnable 为post(runnable)的执行任务的对象
     * 如果在执行Runnable对象runnable前移除了它，那么系统不再执行runnable对象。
     */
    public static void removeCallbacks(Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }

    /**
     * 加载一个 layout，并将其 View 返回出来
     */
    public static View inflateView(int resId) {
        // Inflates with the application context and no parent, so the root element's layout_
        // attributes are not applied to the returned view.
        return View.inflate(getContext(), resId, null);
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    //获取以像素为单位的尺寸；
    public static int getDimenOffset(int resId) {
        // Truncates the dimension to whole pixels, where getDimensionPixelSize would round
        // instead.
        return getResources().getDimensionPixelOffset(resId);
    }

    /**
     * 获取图片
     */
    public static Drawable getDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    /**
     * Only two format keys are recognised, each mapped to a SimpleDateFormat showing the minute
     * and second fields; any other key returns "". The milliseconds are formatted as an instant in
     * the default time zone, so 125000 with "ms" gives "02:05" where that zone's offset is a whole
     * number of hours.
     */
    public static String formatTime(long time, String format) {
        String timeFormat = "";
        switch (format) {
            case "ms":
                SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                try {
                    timeFormat = sdf.format(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The key is also the pattern; the curly quotes are not pattern letters, so they are
            // printed literally between minutes and seconds.
            case "mm’ss”":
                sdf = new SimpleDateFormat("mm’ss”");
                try {
                    timeFormat = sdf.format(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return timeFormat;
    }

    public static int getColor(int resId) {
        return getResources().getColor(resId);
    }

    public static ColorStateList getColorStateList(int resId) {
        return getResources().getColorStateList(resId);
    }


    /**
     * True when the calling thread's id from Process.myTid equals the main thread id kept by
     * BaseApplication.
     */
    public static boolean isMainThread() {
        return android.os.Process.myTid() == getMainThreadId();
    }

    //在主线程执行runnable
    public static void runOnUiThread(Runnable runnable) {
        // Already on the main thread the task runs synchronously and finishes before this method
        // returns; otherwise it is queued on the main Handler and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Returns whatever BaseActivity records as current; startActivity below handles a null result.
     */
    public static Activity getTopActivity() {
        return BaseActivity.getCurrentActivity();
    }

    /**
     * Adds the view as a full-screen transparent window; FLAG_NOT_FOCUSABLE keeps key input going
     * to the window beneath, and FLAG_LAYOUT_IN_SCREEN lets it extend over the status bar area.
     */
    public static void addOverlayView(WindowManager windowManager, View view) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

        windowManager.addView(view, layoutParams);
    }

    public static boolean isImmersiveFlagAbsent() {
        int uiFlags = getTopActivity().getWindow().getDecorView().getSystemUiVisibility();
        // OR-ing the immersive-sticky bit changes the value only when that bit was clear: flags 0
        // become 0x1000, which differs, so true; flags already holding 0x1000 stay equal, so
        // false.
        return (uiFlags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != uiFlags;
    }

    public static void finishActivity(Class<?> clazz) {
        try {
            List<Activity> list = AppUtils.getActivities();
            // Walks from the end, so the most recently added instance of exactly this class is
            // finished and the loop stops there; subclasses do not match, and any exception, such
            // as a null list, is ignored.
            for (int i = (list.size() - 1); i >= 0; i--) {
                Activity activity = list.get(i);
                if (activity.getClass() == clazz) {
                    activity.finish();
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * False for null or ""; a string of only spaces counts as non-empty.
     */
    public static boolean isNonEmpty(String string) {
        if (string == null || string.equals("") || string.isEmpty()) {
            return false;
        }
        return true;
    }

    public static void setViewVisible(FrameLayout fl, boolean visible) {
        try {
            if (visible) {
                fl.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden layout gives up its space; a null
                // layout throws and the exception is swallowed.
                fl.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    public static double round2(double number) {
        // Multiplies by 100, rounds with Math.round and divides back, e.g. 3.14159 becomes
        // 314.159, then 314, then 3.14; halves round toward positive infinity.
        return (double) Math.round(number * 100) / 100;
    }

    /**
     * @return 如果为真，表示sd卡可用。
     */
    public static boolean isSdCardMounted() {
        // Only the read-write mounted state counts; a read-only or removed card returns false.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * The annotation only flags callers below API 21 at lint time; it does not check the version
     * at run time.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, int color) {
        // 5.0 以上，修改 status bar 的背景色
        try {
            Window window = activity.getWindow();
            // 先清除透明状态栏的 flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The window must draw the system bar background itself before setStatusBarColor has
            // any visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 重新设置 status bar 的背景色
            window.setStatusBarColor(color);

            // SYSTEM_UI_FLAG_VISIBLE, no flag, clears every system UI flag set earlier, including
            // fullscreen and immersive ones.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // The content view's first child stops fitting system windows and insets are
            // dispatched again, so it no longer gets status-bar padding; a missing child is
            // skipped and any exception is ignored.
            ViewGroup contentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
            View childView = contentView.getChildAt(0);
            if (childView != null) {
                ViewCompat.setFitsSystemWindows(childView, false);
                ViewCompat.requestApplyInsets(childView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    public static int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo(null);
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    /**
     * A null or empty name falls back to this app's own package; a missing context or unknown
     * package gives null. GET_UNINSTALLED_PACKAGES also matches packages removed with their data
     * kept.
     */
    public static PackageInfo getPackageInfo(String packageName) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        PackageInfo packageInfo = null;
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            // 没有这个包
        }
        return packageInfo;
    }

    /**
     * Returns null, not "", when the package info cannot be read.
     */
    public static String getVersionName() {
        PackageInfo packageInfo = getPackageInfo(null);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return null;
    }

    /**
     * 匹配前后不紧邻数字的六位数字，返回最后一个匹配
     */
    public static String findSixDigitCode(String input) {
        // The lookarounds reject a digit on either side, so "1234567" yields no match; the loop
        // overwrites result on each find, so "123456 or 654321" returns "654321", and input with
        // no match returns "".
        Pattern pattern = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])");
        Matcher matcher = pattern.matcher(input);
        String result = "";
        while (matcher.find()) {
            result = matcher.group();
        }
        return result;
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentTimeString() {
        // Year, month and day with Chinese unit characters, then a comma and 24-hour time, in the
        // default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日,HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * 网络异常提示
     */
    public static void showNetworkError() {
        ToastUtils.showToast("网络异常");
    }


    /**
     * 校验身份证
     */
    public boolean isValidIdCard(String idCard) {
        // Checks shape only: 15 digits, 18 digits, or 17 digits followed by X or x; null or empty
        // gives false, and no checksum or date part is validated.
        return !TextUtils.isEmpty(idCard) && (idCard.matches("[0-9]{17}X")
                || idCard.matches("[0-9]{15}")
                || idCard.matches("[0-9]{18}")
                || idCard.matches("[0-9]{17}x"));
    }

    /**
     * Keeps the screen on while this activity's window is shown until cancelKeepScreenOn clears
     * the flag; a null activity is caught and printed.
     */
    public static void keepScreenOn(Activity activity) {
        try {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void toggleFullScreen() {
        // Each call flips the hide-navigation, fullscreen and immersive-sticky bits with XOR, so a
        // second call restores the starting flags; each bit is touched only on API levels that
        // define it, and getTopActivity must not return null.
        int uiFlags = getTopActivity().getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //noinspection all
            uiFlags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection all
            uiFlags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection all
            uiFlags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getTopActivity().getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }


    public static void cancelKeepScreenOn(Activity activity) {
        try {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据指定的视频路径获取缩略图
     *
     * @param videoPath 视频路径
     * @return Bitmap 返回获取的bitmap
     */
    public static Bitmap getVideoFrame(String videoPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed; an IllegalArgumentException from a bad path is
            // printed and null returned, and finally releases the retriever even after the
            // successful return.
            retriever.setDataSource(videoPath, new HashMap<String, String>());
            return retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            retriever.release();
        }
        return null;
    }


    public static Bitmap getVideoThumbnail(String filePath) throws IOException {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        File file = new File(filePath);
        // Shows a toast and returns null when the file is missing or no frame can be extracted.
        // The retriever is released in every case by the finally block.
        try {
            // Existence is checked first so a missing file shows its own message instead of
            // failing inside setDataSource.
            if (file.exists()) {
                media.setDataSource(file.getAbsolutePath());
                Bitmap bitmap = media.getFrameAtTime();
                if (bitmap != null) {
                    return bitmap;
                } else {
                   ToastUtils.showToast("获取视频缩略图失败");
                }
            } else {
                ToastUtils.showToast("文件不存在");
            }
        } finally {
            media.release();
        }
        return null;
    }


    public static void startActivity(Class<?> pClass, Map<String, Object> pMap) {
        // The top activity starts the new screen when there is one; otherwise the application
        // context is used, and because it is not an activity the intent needs
        // FLAG_ACTIVITY_NEW_TASK. Extras are copied from pMap only when it is not null.
        BaseActivity activity = (BaseActivity) getTopActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, pClass);
            if (pMap != null) {
                IntentUtils.putExtras(intent, pMap);
            }
            activity.startActivity(intent);

        } else {
            // 没有当前 activity 时，用 application context 在新任务中启动
            try {
                Intent intent = new Intent(AppUtils.getContext(), pClass);
                if (pMap != null) {
                    IntentUtils.putExtras(intent, pMap);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
