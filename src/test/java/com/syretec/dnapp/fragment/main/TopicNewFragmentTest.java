package com.syretec.dnapp.fragment.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.EditTopicActivity;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.activity.TopicActivity;
import com.syretec.dnapp.utils.FileUtils;
import com.syretec.dnapp.utils.VersionUpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Catalog;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicNewFragmentTest extends AppTest {

    @Test
    public void bannersRecommendedVideosAndTopicsOpenTheirScreens() throws Exception {
        JSONObject teacher = signUp("王老师", "abc12345");
        synchronized (Catalog.get().videos) {
            Catalog.get().videos.forEach(v -> v.recommended = "no");
        }
        for (int i = 1; i <= 6; i++) {
            video(teacher, "推荐" + i).recommended = "yes";
        }
        for (int i = 1; i <= 12; i++) {
            topic(teacher, "专题" + i);
        }
        signUp("小明同学", "abc12345");
        MainActivity main = open(MainActivity.class);
        TopicNewFragment home = home(main);
        RecyclerView list = home.getView().findViewById(R.id.rv);
        await(() -> recommended(list).equals(List.of("推荐6", "推荐5", "推荐4")) && home.bannerPager.getAdapter() != null);

        ViewGroup dots = home.getView().findViewById(R.id.ll_points);
        assertEquals(2, home.bannerPager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        byte[] image = new OkHttpClient().newCall(new Request.Builder().url(home.bannerList.get(1).imageSrcAppUrl).build()).execute().body().bytes();
        assertEquals("PNG", new String(image, 1, 3));
        click(list, R.id.tv_change_all);
        await(() -> recommended(list).equals(List.of("推荐3", "推荐2", "推荐1")));
        click(list, R.id.tv_change_all);
        await(() -> recommended(list).equals(List.of("推荐6", "推荐5", "推荐4")));
        // however often the header was bound, one turn of the banner moves one page and its dot
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, home.bannerPager.getCurrentItem());
        assertEquals(R.drawable.point_white, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.point_white_transparent, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        assertEquals("专题12", topicTitle(list, 1));
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(10);
        await(() -> list.getAdapter().getItemCount() >= 13);
        assertEquals("专题1", topicTitle(list, 12));
        topic(teacher, "新专题");
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> !swipe.isRefreshing());
        assertEquals("新专题", topicTitle(list, 1));
        assertEquals(11, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        ((ViewGroup) list.findViewById(R.id.ll_command)).getChildAt(1).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Catalog.get().videos.stream().filter(v -> v.title.equals("推荐5")).findFirst().get()._id, details.getStringExtra("_id"));
        topicTitle(list, 1);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_all).performClick();
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(Catalog.get().topics.get(Catalog.get().topics.size() - 1).projectID, topic.getStringExtra("_id"));
        click(main, R.id.tv_add_topic);
        assertEquals(EditTopicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUpdatePromptCanWaitOrDownloadTheNewVersion() throws Exception {
        signUp("小明同学", "abc12345");
        open(MainActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.3.7", shadowOf(later).getTitle().toString());
        later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !later.isShowing());

        open(MainActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != later);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        VersionUpdateService service = Robolectric.buildService(VersionUpdateService.class, start).create().get();
        Method handle = VersionUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, start);
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(start.getStringExtra("url")).build()).execute().body().bytes();
        assertArrayEquals(served, Files.readAllBytes(new File(FileUtils.getCachePath() + "dnapp_1.3.7.apk").toPath()));
        assertTrue(served.length > 0);
    }

    static TopicNewFragment home(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainNewFragment) {
                return (TopicNewFragment) fragment.getChildFragmentManager().getFragments().get(0);
            }
        }
        throw new AssertionError("no home tab");
    }

    private static Catalog.Topic topic(JSONObject owner, String title) throws Exception {
        Catalog.Topic topic = new Catalog.Topic(owner.getString("userID"));
        topic.projectTitle = title;
        Catalog.get().topics.add(topic);
        return topic;
    }

    private static List<String> recommended(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        if (header != null) {
            ViewGroup command = header.itemView.findViewById(R.id.ll_command);
            for (int i = 0; i < 3; i++) {
                titles.add(((TextView) command.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
            }
        }
        return titles;
    }

    private static String topicTitle(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }
}
