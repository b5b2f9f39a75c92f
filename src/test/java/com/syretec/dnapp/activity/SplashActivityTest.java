/*
 * Covers both modes of the splash screen, chosen by the "splash_vp_show" preference. On first run
 * it shows a three-page guide with a dot indicator, and the last page's button sets that
 * preference and opens the login. On later runs it shows a plain splash that moves on after a
 * delay: to the login, or to MainActivity with its bottom tabs when a session exists. The main
 * looper is advanced by hand to drive that delay.
 */
package com.syretec.dnapp.activity;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.login.MVPLoginActivity;
import com.syretec.dnapp.utils.PreferenceHelper;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    /**
     * Returns the drawable resource a dot was created from, so the selected dot (point_yellow) can
     * be told apart from the others (point_999).
     */
    private static int dotDrawable(ViewGroup dots, int index) {
        return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    @Test
    public void firstRunShowsTheGuideAndEntersTheLogin() {
        SplashActivity splash = open(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_2).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_1).getVisibility());
        ViewGroup dots = splash.findViewById(R.id.ll_points);
        ViewPager pager = splash.findViewById(R.id.vp);
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.point_yellow, dotDrawable(dots, 0));

        // Paging moves the highlight: dot 0 reverts and dot 1 lights up.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.point_999, dotDrawable(dots, 0));
        assertEquals(R.drawable.point_yellow, dotDrawable(dots, 1));

        pager.setCurrentItem(2);
        // Posted work must run first; then on the last page both the dots and the activity's own
        // enter button are hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dots.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.tv_enter).getVisibility());
        // The pager keeps neighbouring pages as children, each with its own tv_enter. The loop
        // scans them all and keeps the one whose button is visible.
        TextView lastEnter = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView enter = pager.getChildAt(i).findViewById(R.id.tv_enter);
            if (enter.getVisibility() == View.VISIBLE) {
                lastEnter = enter;
            }
        }
        assertEquals("立即体验", lastEnter.getText().toString());
        lastEnter.performClick();
        follow(splash, MVPLoginActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals("true", PreferenceHelper.getString("splash_vp_show"));
    }

    @Test
    public void laterRunsShowTheSplashAndGoOnByThemselves() throws Exception {
        PreferenceHelper.putString("splash_vp_show", "true");
        SplashActivity splash = open(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_1).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.rl_2).getVisibility());
        // Two seconds covers the splash delay; with no session it opens the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        follow(splash, MVPLoginActivity.class);

        // Once signed up, the same delay leads to MainActivity instead.
        signUp("小明同学", "abc12345");
        splash = open(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity main = follow(splash, MainActivity.class);
        for (int tab : new int[]{R.id.rl_main, R.id.rl_guanzhu, R.id.rl_question, R.id.rl_my}) {
            assertTrue(main.findViewById(tab).isShown());
        }
        // The selected tab's label is the enabled one; switching to the Me tab moves that state
        // from tv_main to tv_my.
        assertTrue(main.findViewById(R.id.tv_main).isEnabled());
        click(main, R.id.rl_my);
        assertTrue(main.findViewById(R.id.tv_my).isEnabled());
        assertEquals(false, main.findViewById(R.id.tv_main).isEnabled());
    }
}
