/*
 * Checks the follow and fans lists reached from the Me tab of the main screen. Accounts are made
 * through the API, and the last sign-up follows the signed-in teacher. The first test unfollows
 * from the list and confirms the change in the Social store. The second replaces the list call
 * with a bare success reply and checks that the empty view shows.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;

import org.json.JSONObject;
import org.junit.Test;

import backend.Backend;
import backend.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FansActivityTest extends AppTest {

    /**
     * Returns the list only after its adapter is set, so callers never read rows before the first
     * reply has bound.
     */
    private static RecyclerView list(FansActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv);
        await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void theMeTabListsWhomIFollowToUnfollowAndMyFans() throws Exception {
        // Each signUp switches the acting account, so the two follows below are made by 李老师, and
        // the student's follow targets 李老师.
        String zhang = signUp("张老师", "abc12345").getString("userID");
        String zhao = signUp("赵老师", "abc12345").getString("userID");
        JSONObject me = signUp("李老师", "abc12345");
        api("/2/xddDN/focusOn", "otherUserID", zhang);
        api("/2/xddDN/focusOn", "otherUserID", zhao);
        signUp("小明同学", "abc12345");
        api("/2/xddDN/focusOn", "otherUserID", me.getString("userID"));
        // Switches back to 李老师, the account that the Me tab then shows.
        signIn(me);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_my);

        click(main, R.id.ll_guanzhu);
        RecyclerView focus = list(follow(main, FansActivity.class));
        // Row 1 is 赵老师, so row 0 is 张老师, and the tap below unfollows 张老师, leaving one row.
        assertEquals("授课老师：赵老师", text(row(focus, 1), R.id.tv_teacher_name));
        row(focus, 0).findViewById(R.id.tv_is_guanzhu).performClick();
        await(() -> rows(focus) == 1);
        assertFalse(Social.get().isFollowing(me.getString("userID"), zhang));

        click(main, R.id.ll_fensi);
        RecyclerView fans = list(follow(main, FansActivity.class));
        assertEquals("小明同学", text(row(fans, 0), R.id.tv_teacher_name));
        // In the fans list the follow button is hidden rather than offered.
        assertEquals(View.GONE, row(fans, 0).findViewById(R.id.tv_is_guanzhu).getVisibility());
    }

    @Test
    public void aSuccessReplyWithoutAListShowsNoData() throws Exception {
        signUp("李老师", "abc12345");
        // The reply is a success that carries no list at all, which is a different case from an
        // empty list.
        backend.signedIn("/2/xddDN/getMyFacusOrFans", call -> Backend.success());
        FansActivity fans = open(FansActivity.class, new Intent().putExtra("type", "fans"));
        RecyclerView list = list(fans);
        await(() -> shown(fans, R.id.rl_nodata));
        int exactly = View.MeasureSpec.EXACTLY;
        // Measuring and laying out at a fixed 1080×1920 makes the RecyclerView create its rows, so
        // zero children proves that the adapter holds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        list.layout(0, 0, 1080, 1920);
        assertEquals(0, list.getChildCount());
    }
}
