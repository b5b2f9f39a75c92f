/*
 * Checks the alerts screen against the in-process Social and Catalog stores. Alerts pushed by a
 * second user reach the first user, who then reads them on a paged list. A red dot on the main
 * screen tracks whether any alert is still unread. The second test checks that a row of one alert
 * type leaves nothing behind for a row of another type.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;

import org.json.JSONObject;
import org.junit.Test;

import backend.Catalog;
import backend.Social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AlertListActivityTest extends AppTest {

    @Test
    public void anotherUsersFollowAndCommentsShowAsUnreadAlertsUntilRead() throws Exception {
        JSONObject me = signUp("王老师", "abc12345");
        Catalog.Video video = video("浮力入门", 0);
        String myId = me.getString("userID");
        api("/xddDN/postMyGrade", "grade", "初一");
        // Signing up makes the second user the current session, so the follow and the pushes below
        // come from them and target the first user's id.
        signUp("小明同学", "abc12345");
        api("/2/xddDN/focusOn", "otherUserID", myId);
        api("/2/xddDN/push", "pushType", "focus", "pushedUserID", myId);
        for (int i = 0; i < 20; i++) {
            api("/2/xddDN/push", "pushType", "comments", "pushedUserID", myId, "videoImage", "",
                    "content", "讲得好" + i, "videoId", video._id);
        }
        // Back as the first user, 21 alerts wait: the follow alert, then 20 comment alerts.
        signIn(me);

        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_my);
        View dot = main.findViewById(R.id.alert_point);
        await(() -> dot.getVisibility() == View.VISIBLE);
        click(main, R.id.tv_alert);
        AlertListActivity alerts = follow(main, AlertListActivity.class);
        RecyclerView list = alerts.findViewById(R.id.rv);
        // The first page holds 20 alerts, newest first, so row 0 is a comment and the older follow
        // alert lies past the page.
        await(() -> rows(list) == 20);
        assertEquals("小明同学评论了你的视频", text(row(list, 0), R.id.tv_info));
        // Reaching the page's last row lets the 21st alert, the follow, load.
        row(list, 19);
        await(() -> holds(list, 21));
        assertEquals("小明同学关注了你，快去看看ta是谁吧", text(row(list, 20), R.id.tv_info));
        row(list, 20).performClick();
        Intent fans = shadowOf(alerts).getNextStartedActivity();
        assertEquals(FansActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("fans", fans.getStringExtra("type"));
        row(list, 0).performClick();
        assertEquals(video._id, shadowOf(alerts).getNextStartedActivity().getStringExtra("_id"));
        // Opening two alerts marks each one read, so 21 − 2 = 19 stay unread, and the dot stays
        // visible while any remain.
        await(() -> Social.get().unreadAlerts(myId) == 19);
        idle(500);
        assertEquals(View.VISIBLE, dot.getVisibility());

        // The read-all control clears the remaining 19, which hides the dot on the main screen.
        click(alerts, R.id.tv_alert_read);
        await(() -> Social.get().unreadAlerts(myId) == 0);
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void anAlertOfAnotherTypeKeepsNoTextOrCoverOfAnEarlierRow() throws Exception {
        JSONObject me = signUp("王老师", "abc12345");
        String myId = me.getString("userID");
        Catalog.Video video = video("浮力入门", 0);
        String fan = signUp("小明同学", "abc12345").getString("userID");
        api("/2/xddDN/push", "pushType", "comments", "pushedUserID", myId, "videoImage", "", "content", "讲得好", "videoId", video._id);
        signIn(me);
        AlertListActivity alerts = open(AlertListActivity.class);
        RecyclerView list = alerts.findViewById(R.id.rv);
        await(() -> rows(list) == 1);
        assertEquals("小明同学评论了你的视频", text(row(list, 0), R.id.tv_info));

        // A system alert has no text or cover and goes straight into the store, so the refresh
        // puts it at row 0 above the comment row.
        Social.get().alerts.add(new Social.Alert("system1", myId, fan, "system"));
        pullToRefresh(alerts.findViewById(R.id.swipe_refresh_layout));
        await(() -> holds(list, 2));
        View newest = row(list, 0);
        assertEquals("", text(newest, R.id.tv_info));
        assertEquals(View.GONE, newest.findViewById(R.id.iv_cover).getVisibility());
    }
}
