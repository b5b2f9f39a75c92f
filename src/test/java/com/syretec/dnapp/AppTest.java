package com.syretec.dnapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Catalog;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens in Robolectric against the backend stand-in in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 10000000));

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A fresh stand-in for each test, as for a device that meets the backend anew.
        Backend.stop();
        backend = Backend.start(URI.create(AppConstants.BASE_URL).getPort());
        // Each test's device has its own folders: FileProvider must not keep an earlier test's.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // PreferenceHelper keeps the SharedPreferences of the first test's application.
        PreferenceHelper.getPrefs().edit().clear().commit();
    }

    /** A phone number that no earlier test used. */
    protected static String newPhone() {
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** Idles the main looper until the condition holds, while replies arrive. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The SMS code that the stand-in last logged for this phone. */
    protected String smsCode(String phone) {
        List<String> lines = backend.logLines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.startsWith("SMS to " + phone)) {
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        throw new AssertionError("no code sent to " + phone);
    }

    protected static <T extends Activity> T open(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** The screen that this one started last, opened as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Registers a new user through the sign-up calls and keeps the session as the app does. */
    protected JSONObject signUp(String name, String pwd) throws Exception {
        String phone = newPhone();
        post("/2/xddDN/getValidCode", "telephone", phone, "codeType", "regist");
        JSONObject user = post("/2/xddDN/userRegister", "telephone", phone, "validCode", smsCode(phone),
                "pwd", EncryptUtils.encrypt(pwd), "name", name);
        UserSessionStore.saveUserInfo(user.getString("userID"), user.getString("token"),
                user.getString("inviteCode"), user.getString("telephone"), user.getString("name"));
        return user;
    }

    private JSONObject post(String path, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        Request request = new Request.Builder().url(AppConstants.BASE_URL + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Sends a call as this signed-up user, with the headers the app sends. */
    protected JSONObject as(JSONObject user, String path, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        Request request = new Request.Builder().url(AppConstants.BASE_URL + path).post(form.build())
                .header("userID", user.getString("userID")).header("token", user.getString("token")).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** A video that this user published, put straight into the stand-in's state. */
    protected static Catalog.Video video(JSONObject owner, String title) throws Exception {
        Catalog.Video video = new Catalog.Video(owner.getString("userID"));
        video.title = title;
        Catalog.get().videos.add(video);
        return video;
    }

    /** A video that a new teacher published, with an 83-second MP4 that the teacher uploaded; the teacher stays signed in. */
    protected Catalog.Video publishVideo(String title, int price) throws Exception {
        JSONObject teacher = signUp("王老师", "abc12345");
        Request tokenRequest = new Request.Builder().url(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken?uploadType=video")
                .header("userID", teacher.getString("userID")).header("token", teacher.getString("token")).build();
        JSONObject grant = new JSONObject(new OkHttpClient().newCall(tokenRequest).execute().body().string());
        byte[] mp4 = ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(83000).array();
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", grant.getString("qiniuKey")).addFormDataPart("token", grant.getString("qiniuToken"))
                .addFormDataPart("file", "v.mp4", RequestBody.create(MediaType.get("video/mp4"), mp4)).build();
        new OkHttpClient().newCall(new Request.Builder().url(AppConstants.BASE_URL + "/upload").post(upload).build()).execute().close();
        Catalog.Video video = new Catalog.Video(teacher.getString("userID"));
        video.title = title;
        video.price = price;
        video.chargeType = price > 0 ? "charge" : "free";
        video.grade = "初一";
        video.subjects = "数学";
        video.detail = "一元一次方程的解法";
        video.videoUrl = AppConstants.FILE_URL + grant.getString("qiniuKey");
        video.imageUrl = AppConstants.FILE_URL + "cover.png";
        video.courseImages.add(AppConstants.FILE_URL + "page1.png");
        Catalog.get().videos.add(video);
        return video;
    }

    /** A topic of these videos by their teacher, at this price (before and after the discount). */
    protected Catalog.Topic publishTopic(String title, String before, String after, Catalog.Video... lessons) {
        Catalog.Topic topic = new Catalog.Topic(lessons[0].userID);
        topic.projectTitle = title;
        topic.discountBeforePrice = before;
        topic.discountAfterPrice = after;
        for (Catalog.Video lesson : lessons) {
            topic.projectVideoArr.add(lesson._id);
        }
        Catalog.get().topics.add(topic);
        return topic;
    }

    /** The fragment of this class that the screen holds. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the view that shows this text in the showing dialog shown last that has it, or the row around it that listens. */
    protected static void clickInDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
            if (dialogs.get(i).isShowing()) {
                view = withText(dialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        assertNotNull("no " + text + " in the dialog", view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the list down as a user would, which calls the refresh listener. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Answers the screen's gallery pick as the device would: a new picture of this name in the media store. */
    protected static void answerGallery(Activity activity, String name) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Screens that a test left open stop hearing events and replies, as when their process ends. */
    @After
    public void dropSubscribers() throws Exception {
        OkGo.getInstance().getOkHttpClient().dispatcher().cancelAll();
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** This row of the list, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the list shows this many rows, the last one no loading footer. */
    protected static boolean holds(RecyclerView list, int count) {
        RecyclerView.Adapter<?> rows = list.getAdapter();
        return rows != null && rows.getItemCount() == count && rows.getItemViewType(count - 1) == rows.getItemViewType(count - 2);
    }
}
