package com.syretec.dnapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;

import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Catalog;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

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
        backend = Backend.start(URI.create(AppConstants.BASE_URL).getPort());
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
