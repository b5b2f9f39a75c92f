/*
 * Shared base for Robolectric tests. Each test gets a fresh Backend on the app's port and cleared
 * preferences, FileProvider cache and gallery, and afterwards loses its EventBus and pending OkGo
 * calls. Helpers drive screens by resource id, follow started activities as the system would, and
 * wait on the main looper while real HTTP replies arrive. They also create users, videos and
 * topics through the backend calls the app itself makes. Session helpers write through
 * UserSessionStore, so later api calls carry that user's id and token.
 */
package com.syretec.dnapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Catalog;
import backend.Publishing;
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
    /**
     * Seeded from the clock so numbers differ between runs, and atomic so each call gets its own
     * number.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 10000000));

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A fresh stand-in for each test, as for a device that meets the backend anew.
        Backend.stop();
        restartBackend();
        // Each test's device has its own folders: FileProvider must not keep an earlier test's.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // PreferenceHelper keeps the SharedPreferences of the first test's application.
        PreferenceHelper.getPrefs().edit().clear().commit();
        // Otherwise files picked in an earlier test would keep their indices in content URIs.
        Gallery.FILES.clear();
    }

    /** Starts the backend stand-in anew, empty, at the app's address. */
    protected void restartBackend() throws Exception {
        backend = Backend.start(URI.create(AppConstants.BASE_URL).getPort());
    }

    /** A phone number that no earlier test used. */
    protected static String newPhone() {
        // Nine digits after 139, taken from the counter modulo 10^8: counter 42 gives 139 followed
        // by 00000042.
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** Idles the main looper until the condition holds, while replies arrive. */
    protected static void await(BooleanSupplier condition) {
        // Ten-second limit. Each pass runs all due main-looper work, checks the condition, then
        // sleeps 10 ms so OkHttp threads can post replies.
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

    /** Idles the main looper for this long while replies arrive. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is wall-clock time, so the looper keeps running queued work until that
        // time has passed.
        await(() -> System.currentTimeMillis() > end);
    }

    protected static String latestToast() {
        // Idles first, so toasts posted to the looper are shown before the latest is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(latestToast()));
    }

    /** The SMS code that the stand-in last logged for this phone. */
    protected String smsCode(String phone) {
        List<String> lines = backend.logLines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.startsWith("SMS to " + phone)) {
                // The code is the last space-separated word of the newest matching log line.
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        throw new AssertionError("no code sent to " + phone);
    }

    protected static <T extends Activity> T open(Class<T> activity) {
        return open(activity, null);
    }

    /** The screen, started with this intent (null: as the launcher starts it). */
    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup runs create, start, resume and the first layout, so views can be found right away.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The simple name of the screen that this one started last, or null. */
    protected static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a later started or follow call sees the
        // start after it. The regex strips everything up to the last dot.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** The screen that this one started last, opened as the system would, with its extras copied as the system copies them. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The parcel round trip gives the new screen copies of the extras, not the objects the
        // first screen put in.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return open(expected, Intent.CREATOR.createFromParcel(parcel));
    }

    /** Hands the result of a finished screen back to the one that started it. */
    protected static void back(Activity from, Activity to) {
        // The result code and data are those that from set through setResult; idling afterwards
        // runs what onActivityResult posted.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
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
        // Asks for a registration code; the backend logs it, and smsCode reads it back for the
        // register call.
        api("/2/xddDN/getValidCode", "telephone", phone, "codeType", "regist");
        JSONObject user = api("/2/xddDN/userRegister", "telephone", phone, "validCode", smsCode(phone),
                "pwd", EncryptUtils.encrypt(pwd), "name", name);
        // The registration reply holds the session fields that signIn saves.
        signIn(user);
        return user;
    }

    /** Keeps this user's session, as the app does on a sign-in. */
    protected static void signIn(JSONObject user) throws Exception {
        UserSessionStore.saveUserInfo(user.getString("userID"), user.getString("token"), user.getString("inviteCode"),
                user.getString("telephone"), user.getString("name"));
    }

    /** A call to the backend as the signed-in user, as the app makes it: form params in name, value pairs, or a JSON body alone. */
    protected static JSONObject api(String path, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Params go in pairs and an odd last one is dropped. A single param skips the loop and is
        // sent as a JSON body instead.
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        RequestBody body = params.length == 1 ? RequestBody.create(MediaType.parse("application/json"), params[0]) : form.build();
        // The headers come from the session saved by signIn.
        Request request = new Request.Builder().url(AppConstants.BASE_URL + path).post(body)
                .header("userID", UserSessionStore.getUserId()).header("token", UserSessionStore.getToken()).build();
        JSONObject reply = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        // Any reply whose flag is not success fails the test, with the path and the reply in the
        // message.
        assertEquals(path + " " + reply, "success", reply.optString("flag"));
        return reply;
    }

    /** Signs up a user, with the grade and subject lists the home tab stores; a verified one had their papers approved. */
    protected String teacher(String name, boolean verified) throws Exception {
        String id = signUp(name, "abc12345").getString("userID");
        // Both keys hold the backend seed's JSON arrays, wrapped in an object under strs.
        PreferenceHelper.putString("DNAPP_GRADE", "{\"strs\":" + backend.seed.get("gradeList") + "}");
        PreferenceHelper.putString("DNAPP_LABELS", "{\"strs\":" + backend.seed.get("labelList") + "}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (verified) {
            verify();
        }
        return id;
    }

    /** The signed-in user applies for verification through the backend. */
    protected static void apply() throws Exception {
        // A single argument, so api sends this JSON object as the body.
        api("/2/xddDN/openUploadVideoAudit", "{\"data\":{\"name\":\"王小明\",\"documentType\":\"护照\",\"documentNumber\":\"E12345678\",\"documentImage\":\"x\"}}");
    }

    /** The signed-in user applies for verification and the operator approves it. */
    protected static void verify() throws Exception {
        apply();
        // Approval goes straight to Publishing, with no backend call.
        Publishing.get().approve(UserSessionStore.getUserId());
    }

    /**
     * A video that the signed-in user publishes through the publish call, once verified (applying and approved by the
     * operator if need be): free at price 0, 初一 数学, with these fields (name, value) in place of the defaults.
     */
    protected static Catalog.Video video(String title, int price, String... fields) throws Exception {
        // A user is verified at most once; later videos skip this step.
        if (!Publishing.get().verified(UserSessionStore.getUserId())) {
            verify();
        }
        // The default videoUrl comes from the title's hash, so distinct titles usually get
        // distinct files.
        String[] defaults = {"title", title, "detail", "简介", "videoUrl", AppConstants.FILE_URL + Math.abs(title.hashCode()) + ".mp4",
                "imageUrl", AppConstants.FILE_URL + "banner1.png", "grade", "初一", "subjects", "数学",
                "chargeType", price > 0 ? "charge" : "free", "price", String.valueOf(price)};
        Map<String, String> form = new LinkedHashMap<>();
        // Defaults go in first and fields overwrite them by name; the LinkedHashMap keeps the
        // default order and appends new names.
        for (String[] pairs : new String[][]{defaults, fields}) {
            for (int i = 0; i < pairs.length; i += 2) {
                form.put(pairs[i], pairs[i + 1]);
            }
        }
        List<String> params = new ArrayList<>();
        form.forEach((name, value) -> params.addAll(List.of(name, value)));
        String id = api("/2/xddDN/insertDNVideoInfo", params.toArray(new String[0])).getString("_id");
        // The published video is looked up in the Catalog by the _id that the reply returned; get
        // throws if it is absent.
        return Catalog.get().videos.stream().filter(v -> v._id.equals(id)).findFirst().get();
    }

    /** A video that a new teacher published, with an 83-second MP4 that the teacher uploaded; the teacher stays signed in. */
    protected Catalog.Video publishVideo(String title, int price) throws Exception {
        signUp("王老师", "abc12345");
        // The grant gives the key and token that the upload must carry, and the same key then
        // becomes the video's URL.
        JSONObject grant = api("/2/xddDN/getDNVideoToken", "uploadType", "video");
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", grant.getString("qiniuKey")).addFormDataPart("token", grant.getString("qiniuToken"))
                .addFormDataPart("file", "v.mp4", RequestBody.create(MediaType.get("video/mp4"), mp4(83000))).build();
        // Posted to the backend's /upload; the response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url(AppConstants.BASE_URL + "/upload").post(upload).build()).execute().close();
        // courseImages is a JSON array string holding one page image.
        return video(title, price, "detail", "一元一次方程的解法", "videoUrl", AppConstants.FILE_URL + grant.getString("qiniuKey"),
                "courseImages", "[\"" + AppConstants.FILE_URL + "page1.png\"]");
    }

    protected static byte[] fetch(String url) throws Exception {
        // Reads the whole body of a plain GET as bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** The header of an MP4 file of this length. */
    protected static byte[] mp4(int millis) {
        // A 36-byte moov box holding one mvhd box: version and flags, creation and modification
        // times 0, timescale 1000 and the duration. With that timescale, the duration is in
        // milliseconds.
        return ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(millis).array();
    }

    /** The signed-in teacher's topic of these videos at this discount ("9" is 10% off), through the app's call. */
    protected static Catalog.Topic topic(String title, String discount, Catalog.Video... lessons) throws Exception {
        // Lessons are referenced by their _id, in the order given.
        JSONObject info = new JSONObject().put("projectTitle", title).put("projectIntro", "简介").put("projectGrade", "初一")
                .put("projectSubjects", "数学").put("discount", discount)
                .put("projectVideoArr", new JSONArray(Arrays.stream(lessons).map(v -> v._id).collect(Collectors.toList())));
        // The reply's projectID locates the topic in the Catalog.
        String id = api("/2/xddDN/postProject", "projectInfo", info.toString()).getString("projectID");
        return Catalog.get().topics.stream().filter(t -> t.projectID.equals(id)).findFirst().get();
    }

    /** The fragment of this class that the screen holds. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of that type in the fragment manager's list wins.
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
        // Dialogs are searched newest first, skipping hidden ones, and each view tree is searched
        // depth first.
        for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
            if (dialogs.get(i).isShowing()) {
                view = withText(dialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        assertNotNull("no " + text + " in the dialog", view);
        // A TextView often sits inside a clickable row; climbing the parents finds the view whose
        // listener the app set.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Returns the first TextView whose whole text equals the string, or null.
     */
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
        // Reflection reaches the listener that SwipeRefreshLayout keeps privately;
        // setRefreshing(true) first shows the spinner a real pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Screens that a test left open stop hearing events and replies, as when their process ends. */
    @After
    public void dropSubscribers() throws Exception {
        // Cancelling the shared client's calls stops replies from arriving for the screens of a
        // finished test.
        OkGo.getInstance().getOkHttpClient().dispatcher().cancelAll();
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // With the default instance null, the next EventBus.getDefault() builds a fresh bus with
        // no subscribers.
        instance.set(null, null);
    }

    /** This row of the list, scrolled into view and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Each pass advances the looper 50 ms and lays the list out again, until RecyclerView has
        // bound a holder for the row.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list.measure(exactly(list.getWidth(), 1080), exactly(list.getHeight(), 1920));
            list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the list out at each of these rows in turn, as a scroll there does, letting no reply in. */
    protected static void layOut(RecyclerView list, int... positions) {
        for (int position : positions) {
            list.scrollToPosition(position);
            // Unlike row, this never idles the looper, so no reply can change the data between
            // layouts.
            list.measure(exactly(list.getWidth(), 1080), exactly(list.getHeight(), 1920));
            list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
        }
    }

    private static int exactly(int size, int orElse) {
        // Before its first layout the list has size 0, so the 1080 by 1920 fallback gives it room
        // to lay rows into.
        return View.MeasureSpec.makeMeasureSpec(size > 0 ? size : orElse, View.MeasureSpec.EXACTLY);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** How many rows the list has, -1 before it has an adapter. */
    protected static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Whether the list shows this many rows, the last one no loading footer. */
    protected static boolean holds(RecyclerView list, int count) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Compares the view types of the last two rows, so a loading footer of another type at the
        // end makes it false; a count of 5 compares rows 4 and 3.
        return adapter != null && adapter.getItemCount() == count && adapter.getItemViewType(count - 1) == adapter.getItemViewType(count - 2);
    }

    /** Taps the view with this id in the dialog shown last. */
    protected static void tapDialog(int id) {
        // Idles after the tap so the work it posts runs.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns this wheel to this item, laid out as on the screen. */
    protected static void wheel(View wheel, int index) {
        // The wheel sets its own height from its offset, so UNSPECIFIED is enough; its width is
        // fixed at 1080.
        wheel.measure(exactly(0, 1080), View.MeasureSpec.UNSPECIFIED);
        wheel.layout(0, 0, 1080, wheel.getMeasuredHeight());
        // The first row's height is itemHeight, so index 2 scrolls two rows down. onScrollChanged
        // then marks that item selected, but the listener is not called.
        wheel.scrollTo(0, index * ((ViewGroup) ((ViewGroup) wheel).getChildAt(0)).getChildAt(0).getLayoutParams().height);
    }

    /** A file written to the device with these bytes. */
    protected static File file(String name, byte[] bytes) throws Exception {
        // Written in the app's cache directory, overwriting any file of the same name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Answers the gallery pick that this screen started last with this file, as the gallery would. */
    protected static void pick(Activity activity, File file) {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the pick request, and the result answers it with a
        // gallery content URI.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.add(file)));
    }

    /** The device's gallery: MediaStore answers the path (_data) of each file put in it, images by their .png. */
    public static class Gallery extends ContentProvider {
        private static final List<String> FILES = new ArrayList<>();

        public static Uri add(File file) {
            // Registers this provider under the media authority, so the app's MediaStore queries
            // reach it.
            Robolectric.setupContentProvider(Gallery.class, "media");
            FILES.add(file.getPath());
            // The URI ends with the file's index in FILES, so the first file added ends in file/0.
            return Uri.parse("content://media/external/file/" + (FILES.size() - 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // Rows come newest first. A URI ending in an index returns that file, and any path
            // containing images returns every .png, so with [a.jpg, b.png] an images query gives
            // only b.png.
            for (int i = FILES.size() - 1; i >= 0; i--) {
                if (uri.getLastPathSegment().equals("" + i) || (uri.getPath().contains("images") && FILES.get(i).endsWith(".png"))) {
                    cursor.addRow(new Object[]{FILES.get(i)});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
