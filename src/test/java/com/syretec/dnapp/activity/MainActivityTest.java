/*
 * Exercises MainActivity's tab bar, its double-back exit, the recreation of its fragment views and
 * the routing of opened push notifications. Push taps are sent as the push SDK's broadcast. A
 * running singleTask MainActivity then receives the restart intent and forwards it to the screen
 * named by the payload's pushType. When no activity is alive, the app instead starts MainActivity,
 * which opens that screen itself.
 */
package com.syretec.dnapp.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.fragment.main.MainNewFragment;
import com.syretec.dnapp.fragment.main.MeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void tabsSwitchPagesAndTwoQuickBacksCloseEveryScreen() throws Exception {
        signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        MainActivity main = open(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // Each row holds a tab's container, icon and label, in the order of the pager's pages.
        int[][] tabs = {{R.id.rl_main, R.id.iv_main, R.id.tv_main}, {R.id.rl_guanzhu, R.id.iv_guanzhu, R.id.tv_guanzhu},
                {R.id.rl_question, R.id.iv_question, R.id.tv_question}, {R.id.rl_my, R.id.iv_my, R.id.tv_my}};
        // The tabs are visited out of order, so each one is chosen while another is active. Only
        // the chosen tab's icon and label may then be enabled.
        for (int chosen : new int[]{2, 3, 1, 0}) {
            click(main, tabs[chosen][0]);
            assertEquals(chosen, pager.getCurrentItem());
            for (int i = 0; i < 4; i++) {
                View tab = main.findViewById(tabs[i][0]);
                assertEquals(i == chosen, tab.findViewById(tabs[i][1]).isEnabled());
                assertEquals(i == chosen, tab.findViewById(tabs[i][2]).isEnabled());
            }
        }

        // A screen is opened above main so that the exit is checked to finish it as well.
        click(main, R.id.iv_search);
        SearchActivity above = follow(main, SearchActivity.class);
        // The first back only shows the toast and keeps the app open.
        main.onBackPressed();
        assertEquals("再按一次退出程序", latestToast());
        assertFalse(main.isFinishing());
        // This temporary manager allows everything except exit, which it turns into an exception
        // carrying the status. The exit can then be observed without ending the test JVM, and the
        // finally block restores the previous manager.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onBackPressed();
            // Reaching this line means onBackPressed returned without calling System.exit.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Both activities are finishing, so the second back closes every screen and not just main.
        assertTrue(main.isFinishing());
        assertTrue(above.isFinishing());
    }

    @Test
    public void theHomeAndMeTabsWorkWhenTheirViewsAreMadeAgain() throws Exception {
        signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        MainActivity main = open(MainActivity.class);
        FragmentManager tabs = main.getSupportFragmentManager();
        for (Fragment tab : new Fragment[]{fragment(main, MainNewFragment.class), fragment(main, MeFragment.class)}) {
            // as a pager does with a page that it lets go and takes back
            tabs.beginTransaction().detach(tab).commitNow();
            tabs.beginTransaction().attach(tab).commitNow();
        }
        // After recreation, the home pager's first page must sit inside the new pager view rather
        // than the old one.
        ViewPager home = fragment(main, MainNewFragment.class).getView().findViewById(R.id.vp);
        await(() -> ((MainAdapter) home.getAdapter()).getItem(0).getView().getParent() == home);
        View me = fragment(main, MeFragment.class).getView();
        await(() -> "小明同学".equals(text(me, R.id.tv_name)));
    }

    @Test
    public void anOpenedPushReachesTheRunningMainScreen() throws Exception {
        signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        Catalog.Video video = video("勾股定理", 0);
        // The controller is kept so that later restart intents can be delivered to this same
        // instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, MainActivity.class), 0);
        // The routing below depends on singleTask, which makes the system hand the restart to the
        // running MainActivity instead of creating a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

        // A comments push must open the course details for its videoId, and a focus push must open
        // FansActivity with type "fans".
        Intent course = pushOpened(controller, "{\"pushType\":\"comments\",\"videoId\":\"" + video._id + "\"}");
        assertEquals(CourseDetailsActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(video._id, course.getStringExtra("_id"));
        Intent fans = pushOpened(controller, "{\"pushType\":\"focus\"}");
        assertEquals(FansActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("fans", fans.getStringExtra("type"));
    }

    @Test
    public void anOpenedPushStartsTheMainScreenWhenNoScreenIsInFront() throws Exception {
        signUp("小明同学", "abc12345");
        api("/xddDN/postMyGrade", "grade", "初一");
        // The user left the app with back, so no screen is in front.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Intents started during setup are cleared, so the next one read is the push's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory("com.syretec.dnapp").setPackage("com.syretec.dnapp").putExtra("cn.jpush.android.EXTRA", "{\"pushType\":\"focus\"}"));
        await(() -> true);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the tap opened nothing", start);
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // The start intent carries the pushType as its "type" extra. MainActivity built from it
        // must go on to start FansActivity.
        assertEquals("focus", start.getStringExtra("type"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(FansActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens a notification with this payload; the system hands the app's restart to the running MainActivity. */
    private static Intent pushOpened(ActivityController<MainActivity> controller, String payload) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory("com.syretec.dnapp").setPackage("com.syretec.dnapp").putExtra("cn.jpush.android.EXTRA", payload));
        await(() -> true);
        // The first intent is the restart aimed at MainActivity. After newIntent delivers it, the
        // next started intent is the forwarded screen.
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        controller.newIntent(restart);
        return shadowOf(controller.get()).getNextStartedActivity();
    }
}
