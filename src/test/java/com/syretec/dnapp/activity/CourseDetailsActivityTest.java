/*
 * Drives the course-details screen and the screens it leads to against the in-process stores
 * Catalog, Course, Orders and Social. Those screens cover buying, bargaining, reporting, sharing,
 * collections, comments and purchase lists. Most tests publish a video first and then call
 * asStudent, because signing up makes the new student the current user; calling details directly
 * keeps the publisher as the viewer. openLoaded waits until a screen's loading overlay is gone.
 * plays registers media info for a video's URL and reports whether the player starts. settle
 * advances the main looper so posted work runs. Some tests lock a backend list to hold its replies
 * while the list scrolls or refreshes.
 */
package com.syretec.dnapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.fragment.DetailMiddleFragment;
import com.syretec.dnapp.fragment.DetailRightFragment;
import com.syretec.dnapp.fragment.buy.BuyCourseListFragment;
import com.syretec.dnapp.fragment.buy.BuyTopicListFragment;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.salient.artplayer.MediaPlayerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Catalog;
import backend.Course;
import backend.Orders;
import backend.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourseDetailsActivityTest extends AppTest {

    @Test
    public void aPaidVideoShowsItsDetailsJoinsTheBrowseListAndWontPlay() throws Exception {
        Catalog.Video video = publishVideo("解方程", 10);
        CourseDetailsActivity activity = asStudent(video, false);
        assertEquals("解方程", text(activity, R.id.tv_course_name));
        assertEquals("课程：数学    年级：初一", text(activity, R.id.tv_course_info));
        assertEquals("一元一次方程的解法", text(activity, R.id.tv_course_intro));
        assertEquals("0人已购买", text(activity, R.id.tv_buy_count));
        assertEquals("授课老师：王老师", text(activity, R.id.tv_teacher_name));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ll_fujian_img)).getChildCount());
        await(() -> text(activity, R.id.tv_duration).equals("总时长：01:23"));
        assertEquals("¥10", bottomText(activity, R.id.tv_prize));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom).getVisibility());
        // The video is priced 10 and not bought, so the start tap is refused with a toast instead
        // of playing.
        assertFalse(plays(activity, video));
        assertEquals("此课程您还没有购买，请前往购买", latestToast());

        // Opening the details was enough to put the video on the browse list.
        MyPublishActivity browsed = openLoaded(new Intent().putExtra("type", "browse"), MyPublishActivity.class);
        assertEquals("解方程", text(row(browsed.findViewById(R.id.rv), 0), R.id.tv_name));
    }

    @Test
    public void ownAndFreeVideosPlay() throws Exception {
        Catalog.Video own = publishVideo("自己的课", 10);
        // No sign-up happens here, so the publisher views their own video: there is no buy bar,
        // and it plays even at price 10.
        CourseDetailsActivity activity = details(own._id, false);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom).getVisibility());
        assertTrue(plays(activity, own));

        Catalog.Video free = publishVideo("免费课", 0);
        // At price 0 a new student plays without buying.
        assertTrue(plays(asStudent(free, false), free));
    }

    @Test
    public void theStarCollectsAndUncollects() throws Exception {
        Catalog.Video video = publishVideo("解方程", 10);
        CourseDetailsActivity activity = asStudent(video, false);
        click(activity, R.id.ll_collect);
        awaitToast("收藏成功");
        MyCollectActivity collection = openLoaded(new Intent(), MyCollectActivity.class);
        assertEquals("解方程", text(row(collection.findViewById(R.id.rv), 0), R.id.tv_name));

        // A second tap on the same star removes the video from the collection, which leaves only
        // the empty-state view.
        click(activity, R.id.ll_collect);
        awaitToast("取消收藏成功");
        collection = openLoaded(new Intent(), MyCollectActivity.class);
        assertEquals(View.VISIBLE, collection.findViewById(R.id.rl_nodata).getVisibility());
    }

    @Test
    public void aRefreshOfTheCollectionsWhileItScrollsOrPagesShowsTheFirstPage() throws Exception {
        teacher("王老师", true);
        // 21 collected videos make a full first page of 20 plus one more.
        String[] ids = new String[21];
        for (int i = 0; i < 21; i++) {
            ids[i] = video("第" + (i + 1) + "课", 1)._id;
        }
        signUp("小明", "abc12345");
        // They are collected in order, so the last one collected is the newest and heads the list.
        for (String id : ids) {
            api("/2/xddDN/customerHandle", "ID", id, "controlType", "collect");
        }
        MyCollectActivity collection = open(MyCollectActivity.class);
        RecyclerView list = collection.findViewById(R.id.rv);
        await(() -> rows(list) == 20);
        SwipeRefreshLayout refresh = collection.findViewById(R.id.swipe_refresh_layout);
        // Holding the lock on the video list keeps the backend's replies waiting. The next-page
        // request from scrolling to the end and the refresh are then both pending while the list
        // scrolls back.
        synchronized (Catalog.get().videos) {
            list.scrollBy(0, 100000);
            pullToRefresh(refresh);
            list.scrollBy(0, -1500);
        }
        await(() -> !refresh.isRefreshing());
        idle(300);
        // The refresh wins over the pending page: the first page of 20 shows, and the single row
        // of the second page is not appended.
        assertEquals(20, rows(list));
        assertEquals("第21课", text(row(list, 0), R.id.tv_name));

        // Here the refresh comes first and a downward scroll follows while its reply is held; row
        // 0 must still be the newest video.
        synchronized (Catalog.get().videos) {
            pullToRefresh(refresh);
            list.scrollBy(0, 1500);
        }
        await(() -> !refresh.isRefreshing());
        assertEquals("第21课", text(row(list, 0), R.id.tv_name));
    }

    @Test
    public void commentsPageByTwentyAndOwnOnesCanBeSentAndDeleted() throws Exception {
        Catalog.Video video = publishVideo("免费课", 0);
        // 24 comments give a first page of 20 and a second page of 4.
        for (int i = 0; i < 24; i++) {
            api("/2/xddDN/comments", "id", video._id, "content", "第" + i + "条");
        }
        CourseDetailsActivity activity = asStudent(video, false);
        RecyclerView comments = fragment(activity, DetailMiddleFragment.class).getView().findViewById(R.id.rv);
        await(() -> rows(comments) == 20);
        // Row 0 carries a header with the full count of 24, not the page size.
        assertEquals("全部评论（24）", text(row(comments, 0), R.id.tv_title));
        scrollToEnd(comments, 24);
        // a pull while the rows show: they go with the list before the reply comes
        pullToRefresh(fragment(activity, DetailMiddleFragment.class).getView().findViewById(R.id.swipe_refresh_layout));
        comments.scrollBy(0, -500);
        await(() -> rows(comments) == 20);

        click(activity, R.id.tv_comment);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment)).setText(" 讲得真清楚 ");
        tapDialog(R.id.tv_send);
        awaitToast("评论成功");
        // Commenting raises one unread alert for the video's publisher.
        await(() -> Social.get().unreadAlerts(video.userID) == 1);
        await(() -> rows(comments) == 20);
        settle();
        // The new comment is the newest, so it takes row 0 and the count rises to 25.
        assertEquals("全部评论（25）", text(row(comments, 0), R.id.tv_title));
        assertEquals("讲得真清楚", text(row(comments, 0), R.id.tv_info));
        scrollToEnd(comments, 25);

        // A long click on one's own comment offers the delete action.
        row(comments, 0).findViewById(R.id.ll_all).performLongClick();
        clickInDialog("删除");
        awaitToast("删除成功");
        settle();
        assertEquals("全部评论（24）", text(row(comments, 0), R.id.tv_title));
        // The backend keeps 24 comments for this video after the deletion.
        assertEquals(24, Course.get().comments.stream().filter(c -> c.videoID.equals(video._id)).count());
    }

    @Test
    public void theMoreSheetSharesTheVideoAndReportsIt() throws Exception {
        Catalog.Video video = publishVideo("免费课", 0);
        CourseDetailsActivity activity = asStudent(video, false);
        click(activity, R.id.iv_jubao);
        clickInDialog("分享");
        // ShareAction.last holds the most recent share that was built, so the media it carried can
        // be read back.
        UMWeb web = (UMWeb) ShareAction.last.media;
        assertTrue(web.url.endsWith("?videoID=" + video._id));
        assertEquals("DN视频：'免费课", web.title);
        assertEquals(video.imageUrl, web.thumb.url);

        click(activity, R.id.iv_jubao);
        clickInDialog("举报");
        JubaoActivity report = follow(activity, JubaoActivity.class);
        click(report, R.id.tv_ok);
        assertEquals("请至少选择一项进行举报", latestToast());
        // Choosing the second option makes the report valid, and it is stored with that option's
        // text.
        click(report, R.id.ll_2);
        click(report, R.id.tv_ok);
        awaitToast("举报成功");
        Course.Report stored = Course.get().reports.get(Course.get().reports.size() - 1);
        assertEquals(video._id, stored.videoID);
        assertEquals("色情低俗", stored.reportContent);
    }

    @Test
    public void friendsBargainThePriceDownToTheFloor() throws Exception {
        Catalog.Video video = publishVideo("解方程", 10);
        CourseDetailsActivity activity = asStudent(video, true);
        click(activity, R.id.tv_kanjia);
        // Starting the bargain switches the bottom bar to its in-progress label.
        await(() -> "砍价中".equals(bottomText(activity, R.id.tv_kanjia)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("原价：￥10", text(dialog.getWindow().getDecorView(), R.id.tv_prize));
        // From the original price of 10, the largest possible cut is 5.0, which matches the floor
        // price reached further down.
        assertEquals("5.0", text(dialog.getWindow().getDecorView(), R.id.tv_max_kan_prize));
        assertEquals("原价¥10", bottomText(activity, R.id.tv_prizes));
        tapDialog(R.id.tv_share_hy);
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.last.platform);
        String link = ((UMWeb) ShareAction.last.media).url;
        // The id follows the 10-character key bargainID=, so adding 10 to its index skips exactly
        // past the key.
        String bargainID = link.substring(link.indexOf("bargainID=") + 10);

        // The first helper cuts 1.0, so a freshly opened screen shows 10 − 1.0 = 9.0.
        assertEquals(1.0, Course.get().helpBargain(bargainID, "小红", "").bargainingPrice, 0);
        CourseDetailsActivity helped = details(video._id, true);
        assertEquals("9.0", bottomText(helped, R.id.tv_prize_now));
        RecyclerView helpers = fragment(helped, DetailRightFragment.class).getView().findViewById(R.id.rv);
        assertEquals("小红帮你砍掉", text(row(helpers, 0), R.id.tv_info));
        assertEquals("1.0", text(row(helpers, 0), R.id.tv_prize));
        // the tab's view made again, as a pager does with a page that it lets go and takes back
        DetailRightFragment tab = fragment(helped, DetailRightFragment.class);
        helped.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        helped.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals("小红帮你砍掉", text(row(tab.getView().findViewById(R.id.rv), 0), R.id.tv_info));
        // The bargain also appears in the student's own bargain list, with the cut made so far.
        MyKanjiaActivity mine = openLoaded(new Intent(), MyKanjiaActivity.class);
        assertEquals("解方程", text(row(mine.findViewById(R.id.rv), 0), R.id.tv_name));
        assertEquals("1.0", text(row(mine.findViewById(R.id.rv), 0), R.id.tv_kan_prize));

        // Four more helpers make five in all. With the price at the 5.0 floor, a sixth help
        // returns null.
        for (int i = 0; i < 4; i++) {
            Course.get().helpBargain(bargainID, "同学" + i, "");
        }
        assertNull(Course.get().helpBargain(bargainID, "小刚", ""));
        CourseDetailsActivity done = details(video._id, true);
        // A reopened screen reports the bargain as done and shows the floor price.
        assertEquals("砍价成功", bottomText(done, R.id.tv_kanjia));
        assertEquals("5.0", bottomText(done, R.id.tv_prize_now));
    }

    @Test
    public void buyingWithTheBalanceNeedsEnoughAndUnlocksTheVideo() throws Exception {
        Catalog.Video video = publishVideo("解方程", 10);
        String teacher = video.userID;
        JSONObject student = signUp("小明", "abc12345");
        CourseDetailsActivity activity = details(video._id, false);
        BuyCourseActivity buy = buyPage(activity);
        // Balance payment is chosen, and a new student starts with no balance, so the price of 10
        // is not covered.
        click(buy, R.id.ll_yu_e_pay);
        click(buy, R.id.tv_buy);
        awaitToast("您的余额不足");

        // The top-up of 25 goes through an order that is marked paid.
        topUp("25");
        // Two quick taps each open a payment dialog. The dialog count taken before them picks out
        // the older dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        click(buy, R.id.tv_buy);
        click(buy, R.id.tv_buy);
        await(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
        Dialog older = ShadowDialog.getShownDialogs().get(shown);
        assertEquals("余额支付(您的余额还有25.0元)", text(older.getWindow().getDecorView(), R.id.tv_yu_e));
        // Paying in the older dialog closes it. The 10 then moves from the student's balance (25 −
        // 10 = 15) to the teacher's income.
        older.findViewById(R.id.tv_pay).performClick();
        assertFalse(older.isShowing());
        awaitToast("课程购买成功");
        assertTrue(buy.isFinishing());
        assertEquals(15.0, backend.accounts.user(student.getString("userID")).balance, 0);
        assertEquals(10.0, backend.accounts.user(teacher).income, 0);
        // The details screen updates to bought, shows the comment bar and now plays.
        await(() -> "已购买".equals(bottomText(activity, R.id.tv_buy)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_comment).getVisibility());
        assertTrue(plays(activity, video));

        MyBuyListActivity bought = openLoaded(new Intent(), MyBuyListActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) bought.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
        assertEquals("解方程", text(row(fragment(bought, BuyCourseListFragment.class).getView().findViewById(R.id.rv), 0), R.id.tv_name));
    }

    @Test
    public void aWeChatOrderStaysUnpaidUntilWeChatConfirmsIt() throws Exception {
        Catalog.Video video = publishVideo("解方程", 10);
        BuyCourseActivity buy = buyPage(asStudent(video, false));
        // Balance is not chosen this time, so the pay tap starts a WeChat order and stores its
        // number and nonce in preferences.
        click(buy, R.id.tv_buy);
        tapDialog(R.id.tv_pay);
        await(() -> !PreferenceHelper.getString("out_trade_no").isEmpty());
        String order = PreferenceHelper.getString("out_trade_no");
        JSONObject query = api("/wxPay/queryOrder", "nonce_str", PreferenceHelper.getString("nonce_str"), "out_trade_no", order);
        // Until it is confirmed, the order queries as NOTPAY and the video still offers purchase.
        assertEquals("NOTPAY", query.getString("return_code"));
        assertEquals("立即购买", bottomText(details(video._id, false), R.id.tv_buy));

        // Marking the order paid in the backend is what unlocks the video on the next open.
        assertTrue(Orders.get().markPaid(order));
        assertEquals("已购买", bottomText(details(video._id, false), R.id.tv_buy));
    }

    @Test
    public void aTopicBoughtWithTheBalanceUnlocksItsLessons() throws Exception {
        Catalog.Video first = publishVideo("第一课", 10);
        Catalog.Video second = video("第二课", 10, "videoUrl", first.videoUrl);
        Catalog.Topic topic = topic("方程专题", "8", first, second);
        signUp("小明", "abc12345");
        // 16 is exactly the topic price shown below, so the balance covers it.
        topUp("16");
        TopicActivity activity = openLoaded(new Intent().putExtra("_id", topic.projectID), TopicActivity.class);
        assertEquals("¥16.0", text(activity, R.id.tv_prize));
        TextView original = activity.findViewById(R.id.tv_prize_origin);
        // The original price is the sum of the two lessons, 10 + 10 = 20, and it is drawn struck
        // through.
        assertEquals("¥20.0", original.getText().toString());
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        RecyclerView lessons = activity.findViewById(R.id.rv);
        // Row 0 is not a lesson: lesson rows start at row 1 and are numbered from 1, so row 2 is
        // the second lesson.
        assertEquals("1", text(row(lessons, 1), R.id.tv_position));
        assertEquals("第二课", text(row(lessons, 2), R.id.tv_name));

        click(activity, R.id.tv_buy);
        BuyTopicActivity buy = follow(activity, BuyTopicActivity.class);
        click(buy, R.id.ll_yu_e_pay);
        // The same two-tap sequence as the course purchase opens two dialogs; the older one pays.
        int shown = ShadowDialog.getShownDialogs().size();
        click(buy, R.id.tv_buy);
        click(buy, R.id.tv_buy);
        await(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
        Dialog older = ShadowDialog.getShownDialogs().get(shown);
        older.findViewById(R.id.tv_pay).performClick();
        assertFalse(older.isShowing());
        awaitToast("课程购买成功");
        await(() -> "已购买".equals(text(activity, R.id.tv_buy)));
        row(lessons, 2).findViewById(R.id.ll_all).performClick();
        Intent lesson = shadowOf(activity).getNextStartedActivity();
        // After the topic is bought, a lesson opens with ifBuy set, and its details play.
        assertTrue(lesson.getBooleanExtra("ifBuy", false));
        assertTrue(plays(openLoaded(lesson, CourseDetailsActivity.class), second));

        MyBuyListActivity bought = openLoaded(new Intent(), MyBuyListActivity.class);
        assertEquals("方程专题", text(row(fragment(bought, BuyTopicListFragment.class).getView().findViewById(R.id.rv), 0), R.id.tv_name));
    }

    @Test
    public void detailsThatFailedShareNothingAndAGoneVideoKeepsTheLoadedOnes() throws Exception {
        signUp("小明", "abc12345");
        // An unknown id makes the details request fail, and the more button then shows no sheet.
        CourseDetailsActivity missing = details("none", false);
        assertEquals("数据异常", latestToast());
        click(missing, R.id.iv_jubao);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Catalog.Video video = publishVideo("解方程", 10);
        CourseDetailsActivity activity = asStudent(video, false);
        // Removing the video after it has loaded makes later requests fail, while the details
        // already shown stay.
        Catalog.get().videos.remove(video);
        click(activity, R.id.tv_buy);
        awaitToast("数据异常");
        // Resetting the toasts makes the second await need a new toast from the second tap.
        ShadowToast.reset();
        click(activity, R.id.tv_buy);
        awaitToast("数据异常");
        click(activity, R.id.iv_jubao);
        clickInDialog("分享");
        // Sharing still uses the title loaded before the video was removed.
        assertEquals("DN视频：'解方程", ((UMWeb) ShareAction.last.media).title);
    }

    @Test
    public void myPurchasesRefreshWhileTheirNextPageIsPending() throws Exception {
        Catalog.Video first = publishVideo("第1课", 10);
        Catalog.Video second = video("第2课", 10);
        List<String[]> goods = new ArrayList<>();
        // 41 of each kind make pages of 20, 20 and 1, so there is a third page to hold back.
        for (int i = 0; i < 41; i++) {
            goods.add(new String[]{"video", video("课" + i, 10)._id});
            goods.add(new String[]{"project", topic("专题" + i, "9", first, second).projectID});
        }
        signUp("小明", "abc12345");
        for (String[] bought : goods) {
            // Each purchase is a payment order marked paid straight away in the backend.
            JSONObject order = api("/2/xddDN/wxPay", "payType", "buy", "goodsType", bought[0], "goodsID", bought[1]);
            assertTrue(Orders.get().markPaid(order.getJSONObject("result").getString("outTradeId")));
        }
        MyBuyListActivity bought = openLoaded(new Intent(), MyBuyListActivity.class);
        // Each tab is checked while the backend list that answers it is locked.
        refreshWhilePending(fragment(bought, BuyCourseListFragment.class), Catalog.get().videos);
        refreshWhilePending(fragment(bought, BuyTopicListFragment.class), Catalog.get().topics);
    }

    /** Pulls the list while the reply to its third page is held, and scrolls the rows shown; the refresh alone fills it. */
    private static void refreshWhilePending(Fragment page, Object replies) throws Exception {
        RecyclerView list = page.getView().findViewById(R.id.rv);
        // Reaching row 19 loads the second page, giving 40 rows.
        row(list, 19);
        await(() -> holds(list, 40));
        synchronized (replies) {
            // the third page is asked for, and the next frame lays the list out
            scrollToEnd(list, 41);
            list.requestLayout();
            row(list, 39);
            // The refresh starts while the third page's reply is held, and the scroll then moves
            // the rows on screen.
            pullToRefresh(page.getView().findViewById(R.id.swipe_refresh_layout));
            list.scrollBy(0, -500);
        }
        // Once the replies flow again, only the refresh's first page of 20 may remain.
        await(() -> holds(list, 20));
    }

    /** The details screen of this video for a new student. */
    private CourseDetailsActivity asStudent(Catalog.Video video, boolean ifBuy) throws Exception {
        // Signing up makes the new student the current user for every request that follows.
        signUp("小明", "abc12345");
        return details(video._id, ifBuy);
    }

    private CourseDetailsActivity details(String id, boolean ifBuy) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailsActivity.class).putExtra("_id", id);
        return openLoaded(intent.putExtra("ifBuy", ifBuy), CourseDetailsActivity.class);
    }

    /** The screen, opened with this intent once its first replies have arrived. */
    private static <T extends Activity> T openLoaded(Intent intent, Class<T> screen) {
        // setClass points the intent at the screen, so callers can pass a bare Intent that carries
        // only extras.
        T activity = open(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
        await(() -> {
            settle();
            // getTouchables collects only visible, touchable views, so a hidden loading overlay no
            // longer counts.
            for (View loading : activity.findViewById(android.R.id.content).getTouchables()) {
                if (loading.getId() == R.id.fl_loading) {
                    return false;
                }
            }
            return true;
        });
        return activity;
    }

    private BuyCourseActivity buyPage(CourseDetailsActivity activity) {
        click(activity, R.id.tv_buy);
        // The purchase screen starts only after the buy tap's work completes, so the helper waits
        // for it before following.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return follow(activity, BuyCourseActivity.class);
    }

    /** Whether the player starts when the start button is tapped. */
    private static boolean plays(CourseDetailsActivity activity, Catalog.Video video) {
        // Releasing first stops a player left over from an earlier call from deciding the result.
        MediaPlayerManager.instance().releasePlayerAndView(activity);
        // The media info gives the video's URL a duration of 83000 ms, so the player can prepare
        // that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.videoUrl), new ShadowMediaPlayer.MediaInfo(83000, 0));
        activity.findViewById(R.id.salient_start).performClick();
        settle();
        return MediaPlayerManager.instance().isPlaying();
    }

    private static void scrollToEnd(RecyclerView list, int expected) {
        // Scrolling to the last item asks for the next page. The loop settles the looper until the
        // expected row count shows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> {
            settle();
            return rows(list) == expected;
        });
    }

    private void topUp(String amount) throws Exception {
        JSONObject order = api("/2/xddDN/wxPay", "payType", "topUp", "amount", amount);
        // The top-up order is marked paid directly, and that credits the amount to the current
        // user's balance.
        assertTrue(Orders.get().markPaid(order.getJSONObject("result").getString("outTradeId")));
    }

    private static void settle() {
        // Runs the main looper for 100 ms, so work posted to it, including delivered replies, gets
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String bottomText(Activity activity, int id) {
        // Searching only inside the bottom bar keeps ids such as tv_prize from matching a view
        // elsewhere, like the one in the bargain dialog.
        return text(activity.findViewById(R.id.ll_bottom), id);
    }
}
