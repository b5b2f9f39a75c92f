/*
 * Robolectric tests for the home tab of MainActivity, run against the local HTTP backend. Each
 * test first makes content under a teacher account, then signs up a second account that sets its
 * grade, opens the activity and polls the UI with await until rows, headers or dialogs settle. The
 * account signed in last is the one later calls act for, so the first test switches back to the
 * teacher to add a topic and then returns to the viewer. Assertions read views, started intents,
 * shadowed dialogs and the backend's request log, and pages and recommended dig into the fragment
 * tree and the header row.
 */
package com.syretec.dnapp.fragment.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.EditTopicActivity;
import com.syretec.dnapp.activity.FansActivity;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.event.FocusChangedEvent;
import com.syretec.dnapp.utils.FileUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.utils.VersionUpdateService;

import org.greenrobot.eventbus.EventBus;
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

import backend.Backend;
import backend.Catalog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainNewFragmentTest extends AppTest {

    @Test
    public void bannersRecommendedVideosAndTopicsOpenTheirScreens() throws Exception {
        JSONObject teacher = signUp("王老师", "abc12345");
        // Clears the flag on every video already in the catalog, so the header can only show the
        // six made below. The loop runs under the list's own lock.
        synchronized (Catalog.get().videos) {
            Catalog.get().videos.forEach(v -> v.recommended = "no");
        }
        List<Catalog.Video> lessons = new ArrayList<>();
        // Six recommended videos, shown newest first in groups of three: the first header shows
        // 推荐6 to 推荐4, one tap on change shows 推荐3 to 推荐1, and a second tap wraps back to 推荐6 to
        // 推荐4.
        for (int i = 1; i <= 6; i++) {
            lessons.add(video("推荐" + i, 0));
            lessons.get(i - 1).recommended = "yes";
        }
        // Twelve topics make more than one page of ten. Shown newest first after the header at row
        // 0, they put 专题12 at row 1 and 专题1 at row 12.
        for (int i = 1; i <= 12; i++) {
            topic("专题" + i, "9", lessons.get(0), lessons.get(1));
        }
        JSONObject me = signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        MainActivity main = open(MainActivity.class);
        TopicNewFragment home = (TopicNewFragment) pages(main).get(0);
        RecyclerView list = home.getView().findViewById(R.id.rv);
        await(() -> recommended(list).equals(List.of("推荐6", "推荐5", "推荐4")) && home.bannerPager.getAdapter() != null);
        ViewGroup dots = home.getView().findViewById(R.id.ll_points);
        // The dot strip must hold exactly two children once the banner adapter is set.
        assertEquals(2, dots.getChildCount());
        list.findViewById(R.id.tv_change_all).performClick();
        await(() -> recommended(list).equals(List.of("推荐3", "推荐2", "推荐1")));
        list.findViewById(R.id.tv_change_all).performClick();
        await(() -> recommended(list).equals(List.of("推荐6", "推荐5", "推荐4")));
        // however often the header was bound, one listener turns the banner one page and its dot
        Field listeners = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        // The listener list is a private field of the support ViewPager. After two taps on change,
        // a size of 1 shows that rebinding the header did not stack page listeners.
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(home.bannerPager)).size());
        // Advancing the main looper's clock by 2.1 s must move the banner exactly one page. The
        // second dot must then have been drawn from the white point drawable.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, home.bannerPager.getCurrentItem());
        assertEquals(R.drawable.point_white, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());

        // View type 1 marks a topic row, and position 0 stays the recommended header.
        await(() -> list.getAdapter().getItemViewType(1) == 1);
        assertEquals("专题12", text(row(list, 1), R.id.tv_name));
        // Bringing row 10 into view, the last row of the first page of ten, must make the list ask
        // for the next page. The log line checked below shows start=10.
        row(list, 10);
        await(() -> rows(list) >= 13 && list.getAdapter().getItemViewType(12) == 1);
        assertEquals("专题1", text(row(list, 12), R.id.tv_name));
        // The expected text follows the format serve logs: method, path, parsed params, status.
        assertTrue(backend.logLines().contains("GET /2/xddDN/getProjectList {start=10, count=10} -> 200"));
        signIn(teacher);
        Catalog.Topic newest = topic("新专题", "9", lessons.get(0), lessons.get(1));
        signIn(me);
        // The list goes back to the top before the pull, so row 1 is again the first topic once
        // the refreshed page binds.
        list.scrollToPosition(0);
        pullToRefresh(home.getView().findViewById(R.id.swipe_refresh_layout));
        await(() -> list.getAdapter().getItemViewType(1) == 1 && "新专题".equals(text(row(list, 1), R.id.tv_name)));

        ((ViewGroup) row(list, 0).findViewById(R.id.ll_command)).getChildAt(1).performClick();
        assertEquals(Catalog.get().videos.stream().filter(v -> v.title.equals("推荐5")).findFirst().get()._id,
                shadowOf(main).getNextStartedActivity().getStringExtra("_id"));
        row(list, 1).findViewById(R.id.ll_all).performClick();
        // A topic row opens the topic by its projectID, under the same "_id" extra that videos
        // use.
        assertEquals(newest.projectID, shadowOf(main).getNextStartedActivity().getStringExtra("_id"));
        click(main, R.id.tv_add_topic);
        assertEquals("EditTopicActivity", started(main));
    }

    @Test
    public void theUpdatePromptCanWaitOrDownloadTheNewVersion() throws Exception {
        signUp("小明同学", "abc12345");
        open(MainActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.3.7", shadowOf(later).getTitle().toString());
        // button2 is the dialog's negative button. Dismissing with it must only close the prompt,
        // and opening the activity again must show a new dialog.
        tapDialog(android.R.id.button2);
        await(() -> !later.isShowing());

        open(MainActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != later);
        tapDialog(android.R.id.button1);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        VersionUpdateService service = Robolectric.buildService(VersionUpdateService.class, start).create().get();
        Method handle = VersionUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, start);
        // The download must end by starting an install activity with the APK MIME type. The cached
        // file must match, byte for byte, what the url in the intent serves.
        assertEquals("application/vnd.android.package-archive", shadowOf(service).getNextStartedActivity().getType());
        assertArrayEquals(fetch(start.getStringExtra("url")), Files.readAllBytes(new File(FileUtils.getCachePath() + "dnapp_1.3.7.apk").toPath()));
    }

    @Test
    public void theFollowPageListsFollowedTeachersVideosUnderTheirAvatars() throws Exception {
        JSONObject teacher = signUp("王老师", "abc12345");
        Catalog.Video first = video("第1课", 0);
        for (int i = 2; i <= 21; i++) {
            video("第" + i + "课", 0);
        }
        JSONObject me = signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        MainActivity main = open(MainActivity.class);
        // The parent of the home page's fragment holds the tab row and the strip of followed
        // teachers. tv_2 switches to the follow page, which is created only then.
        View page = pages(main).get(0).getParentFragment().getView();
        ViewGroup strip = page.findViewById(R.id.ll_fans);
        page.findViewById(R.id.tv_2).performClick();
        assertEquals(View.GONE, strip.getVisibility());
        await(() -> pages(main).size() > 1 && pages(main).get(1).getView().findViewById(R.id.rl_nodata).getVisibility() == View.VISIBLE);

        // a follow as the teacher's page makes it
        api("/2/xddDN/focusOn", "otherUserID", teacher.getString("userID"));
        EventBus.getDefault().post(new FocusChangedEvent());
        // The event makes the page reload now that a follow exists. The strip must then show with
        // two children, and the list must fill with the teacher's videos.
        await(() -> strip.getVisibility() == View.VISIBLE && strip.getChildCount() == 2);
        RecyclerView list = pages(main).get(1).getView().findViewById(R.id.rv);
        // Twenty-one videos arrive as a first page of twenty. Reaching row 19 loads the one left,
        // and row 20, the oldest, is 第1课.
        await(() -> rows(list) == 20);
        row(list, 19);
        await(() -> holds(list, 21));
        row(list, 20).findViewById(R.id.ll_all).performClick();
        assertEquals(first._id, shadowOf(main).getNextStartedActivity().getStringExtra("_id"));
        // a pull while the rows show: they go with the list before the reply comes
        pullToRefresh(pages(main).get(1).getView().findViewById(R.id.swipe_refresh_layout));
        list.scrollBy(0, -500);
        await(() -> holds(list, 20));

        strip.performClick();
        FansActivity fans = follow(main, FansActivity.class);
        // Tapping row 0 in the fans screen drops the only follow, so after the next load the strip
        // must hide and be emptied.
        row(fans.findViewById(R.id.rv), 0).findViewById(R.id.tv_is_guanzhu).performClick();
        await(() -> strip.getVisibility() == View.GONE && strip.getChildCount() == 0);

        // a reply without a list, from an expired session
        UserSessionStore.saveUserInfo(me.getString("userID"), "expired", "", "", "");
        EventBus.getDefault().post(new FocusChangedEvent());
        idle(500);
        page.findViewById(R.id.tv_3).performClick();
        page.findViewById(R.id.tv_4).performClick();
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void topicsRefreshWithoutTheirPendingPageAndAFailedFirstPageOffersARetry() throws Exception {
        signUp("王老师", "abc12345");
        Catalog.Video first = video("第1课", 0);
        Catalog.Video second = video("第2课", 0);
        // Eleven topics give a full first page of ten and a second page of one.
        for (int i = 1; i <= 11; i++) {
            topic("专题" + i, "9", first, second);
        }
        signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        MainActivity main = open(MainActivity.class);
        TopicNewFragment home = (TopicNewFragment) pages(main).get(0);
        RecyclerView list = home.getView().findViewById(R.id.rv);
        await(() -> holds(list, 11));
        synchronized (Catalog.get().topics) {
            // the next page is asked for, and the list is pulled before its reply
            layOut(list, 10, 11);
            View shown = list.findViewHolderForAdapterPosition(10).itemView;
            pullToRefresh(home.getView().findViewById(R.id.swipe_refresh_layout));
            shown.findViewById(R.id.ll_all).performClick();
            // Within the lock, the row that was already shown must still open its topic even
            // though a refresh has begun.
            assertEquals("TopicActivity", started(main));
            list.scrollBy(0, -10000);
        }
        await(() -> holds(list, 11));
        idle(300);
        // After the refresh, the first page of ten plus the one-topic second page gives 11. If the
        // page asked for before the pull were appended as well, the count would reach 12. The 300
        // ms idle gives a late reply time to show up.
        assertEquals(11, rows(list));

        // With the server stopped, a freshly opened activity must show the no-network view. Once
        // the backend is restarted and the teacher has signed up again, tv_refresh must load the
        // new topic into row 1 of the same view.
        Backend.stop();
        View offline = pages(open(MainActivity.class)).get(0).getView();
        await(() -> offline.findViewById(R.id.rl_nonet).getVisibility() == View.VISIBLE);
        restartBackend();
        signUp("王老师", "abc12345");
        topic("新专题", "9", video("第1课", 0), video("第2课", 0));
        offline.findViewById(R.id.tv_refresh).performClick();
        await(() -> "新专题".equals(text(row(offline.findViewById(R.id.rv), 1), R.id.tv_name)));
    }

    /** The home tab's two pages. */
    private static List<android.support.v4.app.Fragment> pages(MainActivity main) {
        // Index 0 is the topic page. Index 1, the follow page, is there only after its tab has
        // been opened, which is why the follow test waits for the size to exceed 1.
        return main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
    }

    private static List<String> recommended(RecyclerView list) {
        // Reads the tv_title of the first three children of the header's ll_command. If row 0 is
        // not bound yet, it returns an empty list, so await keeps polling instead of failing.
        List<String> titles = new ArrayList<>();
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        for (int i = 0; header != null && i < 3; i++) {
            titles.add(text(((ViewGroup) header.itemView.findViewById(R.id.ll_command)).getChildAt(i), R.id.tv_title));
        }
        return titles;
    }
}
