package com.syretec.dnapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Publishing;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Teachers, their videos and the device's gallery, for the publishing and teacher screens.
 */
public abstract class TeacherTest extends AppTest {
    protected static final int WIDTH = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);

    @Before
    public void emptyGallery() {
        Gallery.FILES.clear();
    }

    /** Signs up a user, with the grade and subject lists the home tab stores; a verified one had their papers approved. */
    protected String teacher(String name, boolean verified) throws Exception {
        String id = signUp(name, "abc12345").getString("userID");
        PreferenceHelper.putString("DNAPP_GRADE", "{\"strs\":" + backend.seed.get("gradeList") + "}");
        PreferenceHelper.putString("DNAPP_LABELS", "{\"strs\":" + backend.seed.get("labelList") + "}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (verified) {
            apply();
            Publishing.get().approve(id);
        }
        return id;
    }

    /** The signed-in user applies for verification through the backend. */
    protected static void apply() throws Exception {
        api("/2/xddDN/openUploadVideoAudit", "{\"data\":{\"name\":\"王小明\",\"documentType\":\"护照\",\"documentNumber\":\"E12345678\",\"documentImage\":\"x\"}}");
    }

    /** The signed-in user publishes a video through the backend; its _id. */
    protected static String video(String title, int price) throws Exception {
        return api("/2/xddDN/insertDNVideoInfo", null, "title", title, "detail", "简介", "videoUrl", "v", "imageUrl", "c", "grade", "初一",
                "subjects", "数学", "chargeType", "charge", "price", String.valueOf(price)).getString("_id");
    }

    /** A call to the backend as the signed-in user, with a JSON body or form params. */
    protected static JSONObject api(String path, String json, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        RequestBody body = json == null ? form.build() : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(AppConstants.BASE_URL + path).post(body)
                .header("userID", UserSessionStore.getUserId()).header("token", UserSessionStore.getToken()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    protected static void signIn(JSONObject user) throws Exception {
        UserSessionStore.saveUserInfo(user.getString("userID"), user.getString("token"), user.getString("inviteCode"),
                user.getString("telephone"), user.getString("name"));
    }

    /** The screen this one started last, opened with its extras copied as the system copies them. */
    protected static <T extends Activity> T start(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(expected, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    protected static void back(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker that this screen started last with this file, as the gallery would. */
    protected static void pick(Activity activity, File file) {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.add(file)));
    }

    /** Taps the view with this id in the dialog shown last. */
    protected static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Turns the wheel of the dialog shown last to this item. */
    protected static void wheel(int index) {
        ViewGroup wheel = ShadowDialog.getLatestDialog().findViewById(R.id.main_wv);
        wheel.measure(WIDTH, View.MeasureSpec.UNSPECIFIED);
        wheel.layout(0, 0, 1080, wheel.getMeasuredHeight());
        wheel.scrollTo(0, index * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
    }

    /** The row view at this position of a list, once laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        for (int i = 0; i < 2; i++) {
            list.measure(WIDTH, View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A file written to the device with these bytes. */
    protected static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The device's gallery: MediaStore answers the path (_data) of each file put in it, images by their .png. */
    public static class Gallery extends ContentProvider {
        private static final List<String> FILES = new ArrayList<>();

        public static Uri add(File file) {
            Robolectric.setupContentProvider(Gallery.class, "media");
            FILES.add(file.getPath());
            return Uri.parse("content://media/external/file/" + (FILES.size() - 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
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
