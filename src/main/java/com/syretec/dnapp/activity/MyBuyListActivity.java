/*
 * Shows the user's purchases as two swipeable pages in a ViewPager: the course-list fragment at
 * index 0 and the topic-list fragment at index 1, under a two-tab header. initData looks up every
 * header view and then calls setupViewPager, which builds the adapter and wires the tabs. The
 * selected tab's text colour and underline are kept in step with the visible page from two sides:
 * tapping a tab switches the page, and swiping the pager restyles the tabs through the page-change
 * listener.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.fragment.buy.BuyCourseListFragment;
import com.syretec.dnapp.fragment.buy.BuyTopicListFragment;
import com.syretec.dnapp.utils.AppUtils;

import java.util.ArrayList;

/**
 * 我购买的列表
 */

public class MyBuyListActivity extends BaseActivity {

    /**
     * Page index 0 matches the left tab and index 1 the right tab, following the order fragments
     * are added in setupViewPager.
     */
    private ViewPager viewPager;
    private View leftLayout;
    private View rightLayout;
    private TextView leftText;
    private TextView rightText;
    /**
     * Underline markers under the tabs; the click handlers and onPageSelected keep exactly one of
     * the two visible.
     */
    private View leftLine;
    private View rightLine;

    /**
     * Loading overlay; initData shows it before setup and hides it right after setupViewPager
     * returns, so it covers only that synchronous setup.
     */
    private FrameLayout loadingLayout;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_buy_list);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, true);
        leftLayout = findViewById(R.id.rl_main_left);
        rightLayout = findViewById(R.id.rl_main_right);
        leftText = (TextView) findViewById(R.id.tv_main_left);
        rightText = (TextView) findViewById(R.id.tv_main_right);
        leftLine = findViewById(R.id.line_main_left);
        rightLine = findViewById(R.id.line_main_right);
        // Every view must be found before setupViewPager runs, because that method and its
        // listeners use all of these fields.
        viewPager = (ViewPager) findViewById(R.id.vp);

        setupViewPager();
        AppUtils.setViewVisible(loadingLayout, false);
    }

    private void setupViewPager() {
        // With two pages, a limit of 2 keeps both fragments alive, so swiping back and forth does
        // not rebuild either one.
        viewPager.setOffscreenPageLimit(2);
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new BuyCourseListFragment());
        fragmentList.add(new BuyTopicListFragment());
        // List order fixes page order, so reordering these adds would swap which tab shows which
        // fragment.
        MainAdapter adapter = new MainAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // Only the text colours are set for the first page here; the underline visibility at start
        // comes from the layout until a tab is tapped or a page is selected.
        leftText.setTextColor(Color.parseColor("#FFC72F"));
        rightText.setTextColor(Color.parseColor("#999999"));
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem also fires onPageSelected when the page actually changes, so the
                // same styling is applied twice, with the same result.
                viewPager.setCurrentItem(0);
                leftText.setTextColor(Color.parseColor("#FFC72F"));
                rightText.setTextColor(Color.parseColor("#999999"));
                leftLine.setVisibility(View.VISIBLE);
                rightLine.setVisibility(View.GONE);
            }
        });
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                rightText.setTextColor(Color.parseColor("#FFC72F"));
                leftText.setTextColor(Color.parseColor("#999999"));
                rightLine.setVisibility(View.VISIBLE);
                leftLine.setVisibility(View.GONE);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist in the adapter, so no other branch is needed.
                if (position == 0) {
                    leftText.setTextColor(Color.parseColor("#FFC72F"));
                    rightText.setTextColor(Color.parseColor("#999999"));
                    leftLine.setVisibility(View.VISIBLE);
                    rightLine.setVisibility(View.GONE);
                }
                else if (position == 1) {
                    rightText.setTextColor(Color.parseColor("#FFC72F"));
                    leftText.setTextColor(Color.parseColor("#999999"));
                    rightLine.setVisibility(View.VISIBLE);
                    leftLine.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initConfig() {

    }
}
