/*
 * Drives the category tab of MainActivity, whose pager shows a free page followed by pages built
 * from the subject channels stored on the device through ChannelManage. openWith replaces the
 * stored channels and switches to the tab, tabs reads the pager titles, and page returns a child
 * fragment's view once it exists, so tests can wait on what the tab has built. Tests cover the
 * first-run choice of grade and subjects, changing grade from the dialog, paging and refreshing
 * the video lists, expired sessions that lead to a login screen, and the pager being rebuilt when
 * the tab's view is made again.
 */
package com.syretec.dnapp.fragment.main;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.ChooseCourseActivity;
import com.syretec.dnapp.activity.ChooseGradeActivity;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.activity.login.LoginWithYzmActivity;
import com.syretec.dnapp.activity.login.MVPLoginActivity;
import com.syretec.dnapp.base.BaseApplication;
import com.syretec.dnapp.event.ChannelChangeEvent;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.tab.ChannelItem;
import com.syretec.dnapp.view.tab.ChannelManage;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.media.UMWeb;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.VideoView;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FenLeiFragmentTest extends AppTest {

    @Test
    public void aNewUsersGradeAndSubjectsBecomeTheCategoryTabs() throws Exception {
        JSONObject me = signUp("小明同学", "abc12345");
        MainActivity main = openWith();
        // The new user has no grade yet, so MainActivity starts ChooseGradeActivity by itself.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        ChooseGradeActivity grade = follow(main, ChooseGradeActivity.class);
        click(grade, R.id.tv_8);
        ChooseCourseActivity course = follow(grade, ChooseCourseActivity.class);
        await(grade::isFinishing);
        // tv_8 stands for 初二, which is stored both on the backend record and on the tab.
        assertEquals("初二", backend.accounts.user(me.getString("userID")).grade);
        assertEquals("初二", text(category(main).getView(), R.id.tv_choose_grade));
        GridView subjects = course.findViewById(R.id.gridview);
        // Subject cells 1 and 3 are 数学 and 物理, which become the tabs after the free page.
        subjects.getChildAt(1).findViewById(R.id.text).performClick();
        subjects.getChildAt(3).findViewById(R.id.text).performClick();
        click(course, R.id.tv_ok);
        assertEquals(List.of("免费", "数学", "物理"), tabs(main));
    }

    @Test
    public void skippingBothChoicesLeavesTheFreeTabAlone() throws Exception {
        signUp("小明同学", "abc12345");
        MainActivity main = openWith();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        ChooseGradeActivity grade = follow(main, ChooseGradeActivity.class);
        click(grade, R.id.tv_tiaoguo);
        ChooseCourseActivity course = follow(grade, ChooseCourseActivity.class);
        click(course, R.id.tv_tiaoguo);
        assertTrue(grade.isFinishing() && course.isFinishing());
        assertEquals(List.of("免费"), tabs(main));
        // With both screens skipped, the grade stored on the device falls back to 一年级 and only the
        // free page is shown.
        assertEquals("一年级", PreferenceHelper.getString("NOW_GRADE"));
    }

    @Test
    public void subjectsCanBeChosenBeforeTheCategoryTabStoredAnything() {
        // Clearing the static ChannelManage leaves no manager, so ChooseCourseActivity must create
        // one itself; subject cell 0, 语文, is saved at index 1 of the user channels.
        ChannelManage.channelManage = null;
        ChooseCourseActivity course = open(ChooseCourseActivity.class);
        ((GridView) course.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.text).performClick();
        click(course, R.id.tv_ok);
        assertEquals("语文", ChannelManage.channelManage.getUserChannel().get(1).getName());
    }

    @Test
    public void theGradeDialogAndChannelButtonReloadTheSubjectTabs() throws Exception {
        signUp("王老师", "abc12345");
        for (String grade : new String[]{"一年级", "高一"}) {
            // One 数学 video for each of two grades, so the first row of the subject page shows
            // which grade it loaded.
            video(grade + "数学", 0, "grade", grade);
        }
        signUp("小明同学", "abc12345");
        // this device chose its grade before
        PreferenceHelper.putBoolean("IS_SAVE_GRADE", true);
        MainActivity main = openWith("推荐", "数学");
        View category = category(main).getView();
        // The channels 推荐 and 数学 give the tabs 免费 and 数学.
        await(() -> tabs(main).equals(List.of("免费", "数学")) && firstVideo(main).equals("一年级数学"));

        category.findViewById(R.id.ll_grade_choose).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In the grade dialog, tv_13 is 幼儿园 and tv_10 is 高一.
        assertEquals("幼儿园", text(dialog.getWindow().getDecorView(), R.id.tv_13));
        // the tabs are rebuilt while the dialog is open
        EventBus.getDefault().post(new ChannelChangeEvent());
        // The rebuilt page still loads the grade chosen before, because none has been picked in
        // the dialog yet.
        await(() -> firstVideo(main).equals("一年级数学"));
        dialog.findViewById(R.id.tv_10).performClick();
        assertEquals("高一", PreferenceHelper.getString("NOW_GRADE"));
        assertEquals("高一", text(category, R.id.tv_choose_grade));
        assertEquals(List.of("免费", "数学"), tabs(main));
        // Picking 高一 keeps the same subject tabs but loads the subject page again with the 高一
        // video.
        await(() -> firstVideo(main).equals("高一数学"));

        category.findViewById(R.id.tv_choose).performClick();
        ChooseCourseActivity course = follow(main, ChooseCourseActivity.class);
        GridView subjects = course.findViewById(R.id.gridview);
        // The current subject, 数学, starts selected; clicking it deselects it and cell 2 adds 英语,
        // so 英语 alone follows the free page.
        assertTrue(subjects.getChildAt(1).findViewById(R.id.text).isSelected());
        subjects.getChildAt(1).findViewById(R.id.text).performClick();
        subjects.getChildAt(2).findViewById(R.id.text).performClick();
        click(course, R.id.tv_ok);
        assertEquals(List.of("免费", "英语"), tabs(main));
    }

    @Test
    public void freeVideosPlayInTheRowGoOnInTheSmallWindowAndShare() throws Exception {
        signUp("王老师", "abc12345");
        Catalog.Video first = null;
        for (int i = 0; i < 21; i++) {
            first = video("免费课" + i, 0);
            // 21 videos fill the first page of 20 with one left over; each gets a media entry of
            // 90000 ms so the player can start it, and the last one made, 免费课20, comes first in
            // the list.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.videoUrl), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        MainActivity main = openWith();
        await(() -> page(main, FreeFragment.class) != null);
        RecyclerView list = page(main, FreeFragment.class).findViewById(R.id.rv);
        await(() -> rows(list) == 20);
        // Reaching row 19 asks for the next page, after which the list holds more than 20 rows.
        row(list, 19);
        await(() -> rows(list) > 20);
        VideoView player = row(list, 0).findViewById(R.id.videoView);
        player.getControlPanel().findViewById(R.id.salient_start).performClick();
        await(() -> MediaPlayerManager.instance().isPlaying());
        // Scrolling the playing row out of view moves the video into a tiny window, added last to
        // the activity's content view, and playback goes on.
        list.scrollToPosition(15);
        ViewGroup content = main.findViewById(android.R.id.content);
        await(() -> content.getChildAt(content.getChildCount() - 1) instanceof VideoView);
        assertEquals(VideoView.WindowType.TINY, ((VideoView) content.getChildAt(content.getChildCount() - 1)).getWindowType());
        assertTrue(MediaPlayerManager.instance().isPlaying());
        MediaPlayerManager.instance().releasePlayerAndView(main);

        row(list, 0).findViewById(R.id.iv_share).performClick();
        // The share carries the video id in its link, the video cover as its thumbnail and the
        // video title in its title.
        UMWeb web = (UMWeb) ShareAction.last.media;
        assertEquals("https://video-share.example/shareVideo/index.html?videoID=" + first._id, web.url);
        assertEquals(first.imageUrl, web.thumb.url);
        assertEquals("DN视频：'免费课20", web.title);
        row(list, 0).findViewById(R.id.ll_all).performClick();
        // Tapping the row starts an activity with the video id as the _id extra.
        assertEquals(first._id, shadowOf(main).getNextStartedActivity().getStringExtra("_id"));

        // Replacing the stored credential with expired makes the refresh request fail; the user is
        // then logged out, MainActivity finishes and the free page opens LoginWithYzmActivity.
        UserSessionStore.saveUserInfo(UserSessionStore.getUserId(), "expired", "", "", "");
        pullToRefresh(page(main, FreeFragment.class).findViewById(R.id.swipe_refresh_layout));
        await(main::isFinishing);
        assertFalse(UserSessionStore.isLoggedIn());
        assertEquals("LoginWithYzmActivity", started(main));
    }

    @Test
    public void aSubjectTabListsItsGradesVideosAndCanRetryAfterAFailure() throws Exception {
        MainActivity main = chemistryTab();
        await(() -> page(main, MainItemsFragment.class) != null);
        RecyclerView list = page(main, MainItemsFragment.class).findViewById(R.id.rv);
        await(() -> rows(list) == 20);
        row(list, 19);
        // After the second page arrives, row 20 is the 21st video, 初三化学0, the oldest one made.
        await(() -> holds(list, 21));
        row(list, 20).findViewById(R.id.ll_all).performClick();
        assertEquals(Catalog.get().videos.stream().filter(v -> v.title.equals("初三化学0")).findFirst().get()._id,
                shadowOf(main).getNextStartedActivity().getStringExtra("_id"));

        // With the backend stopped, a new main screen shows the no-network view on both the free
        // page and the subject page.
        Backend.stop();
        MainActivity offline = openWith("化学");
        await(() -> page(offline, MainItemsFragment.class) != null
                && page(offline, MainItemsFragment.class).findViewById(R.id.rl_nonet).getVisibility() == View.VISIBLE
                && page(offline, FreeFragment.class).findViewById(R.id.rl_nonet).getVisibility() == View.VISIBLE);
        // After the restart the student and one video are created again, and tv_refresh loads that
        // video into the subject page.
        restartBackend();
        signUp("小明同学", "abc12345");
        video("初三化学", 0, "grade", "初三", "subjects", "化学");
        View retry = page(offline, MainItemsFragment.class);
        retry.findViewById(R.id.tv_refresh).performClick();
        row(retry.findViewById(R.id.rv), 0);

        UserSessionStore.saveUserInfo(UserSessionStore.getUserId(), "expired", "", "", "");
        pullToRefresh(retry.findViewById(R.id.swipe_refresh_layout));
        await(offline::isFinishing);
        assertFalse(UserSessionStore.isLoggedIn());
        // A logged-out user leaving from the subject page is sent to MVPLoginActivity, while the
        // free page sends them to LoginWithYzmActivity.
        assertEquals("MVPLoginActivity", started(offline));
    }

    @Test
    public void aRefreshDropsThePendingPageAndRedrawsTheEmptiedList() throws Exception {
        MainActivity main = chemistryTab();
        for (Class<? extends Fragment> type : List.of(FreeFragment.class, MainItemsFragment.class)) {
            await(() -> page(main, type) != null);
            RecyclerView list = page(main, type).findViewById(R.id.rv);
            await(() -> rows(list) == 20);
            // While this block holds the lock on the catalog's video list, the reply to the
            // next-page request is held back, so the refresh always starts before that reply.
            synchronized (Catalog.get().videos) {
                // the next page is asked for and its footer shown, and the list is pulled before its reply
                layOut(list, 19, 20);
                pullToRefresh(page(main, type).findViewById(R.id.swipe_refresh_layout));
                list.scrollBy(0, -10000);
            }
            // The refresh fills the list with 20 new rows; the late page must then be dropped, so
            // after 300 ms of idling the count is still 20 and not 20 plus the footer or a second
            // page.
            await(() -> holds(list, 20));
            idle(300);
            assertEquals(20, rows(list));
        }
    }

    @Test
    public void theTabsComeBackWithANewViewOfTheCategoryTab() throws Exception {
        signUp("小明同学", "abc12345");
        PreferenceHelper.putBoolean("IS_SAVE_GRADE", true);
        MainActivity main = openWith("推荐", "数学");
        await(() -> tabs(main).equals(List.of("免费", "数学")));
        // as a parent pager or the back stack takes the view down and makes it anew
        FenLeiFragment category = category(main);
        // Detaching and attaching destroys the fragment's view and creates it again; the pager on
        // the new view must get its adapter and titles back.
        main.getSupportFragmentManager().beginTransaction().detach(category).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(category).commitNow();
        await(() -> tabs(main).equals(List.of("免费", "数学")));
    }

    /** The 化学 tab of a 初三 student, for whom a teacher has published 21 free 初三化学 videos. */
    private MainActivity chemistryTab() throws Exception {
        signUp("王老师", "abc12345");
        for (int i = 0; i < 21; i++) {
            video("初三化学" + i, 0, "grade", "初三", "subjects", "化学");
        }
        signUp("小明同学", "abc12345");
        // Gives the student the grade 初三, so the 化学 page lists the 初三 videos.
        api("/xddDN/postMyGrade", "grade", "初三");
        return openWith("化学");
    }

    /** The main screen on the category tab, on a device whose user channels are these. */
    private static MainActivity openWith(String... channels) {
        // Old channels are deleted first, so channels from an earlier test are not kept; channel
        // ids are numbered from 1 in list order.
        ChannelManage store = ChannelManage.getManage(BaseApplication.getInstance().getSqlHelper());
        store.deleteAllChannel();
        List<ChannelItem> items = new ArrayList<>();
        for (String channel : channels) {
            items.add(new ChannelItem(items.size() + 1, channel, 1));
        }
        store.saveUserChannel(items);
        MainActivity main = open(MainActivity.class);
        // Clicking rl_guanzhu switches MainActivity to the category tab.
        click(main, R.id.rl_guanzhu);
        return main;
    }

    private static FenLeiFragment category(MainActivity main) {
        return fragment(main, FenLeiFragment.class);
    }

    private static List<String> tabs(MainActivity main) {
        List<String> titles = new ArrayList<>();
        PagerAdapter pages = ((ViewPager) category(main).getView().findViewById(R.id.vp)).getAdapter();
        // Returns an empty list while the pager has no adapter, so await can keep polling until
        // the tabs exist; titles are trimmed before comparison.
        for (int i = 0; pages != null && i < pages.getCount(); i++) {
            titles.add(pages.getPageTitle(i).toString().trim());
        }
        return titles;
    }

    /** The view of this page of the category tab, once made. */
    private static View page(MainActivity main, Class<? extends Fragment> type) {
        // Only a fragment of the given type that already has a view counts, so callers get null
        // until the page is built and can wait on that.
        for (Fragment page : category(main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(page) && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    private static String firstVideo(MainActivity main) {
        View page = page(main, MainItemsFragment.class);
        RecyclerView.ViewHolder row = page == null ? null : ((RecyclerView) page.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0);
        // Returns an empty string until the subject page's first row is bound with view type 1, so
        // waiting on a title also waits for that row to hold a video.
        return row == null || row.getItemViewType() != 1 ? "" : text(row.itemView, R.id.tv_name);
    }
}
