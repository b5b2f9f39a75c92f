/*
 * Provides a search screen with a history panel and three result pages (courses, topics, teachers)
 * in a ViewPager. A search from the button or from a history tag goes through performSearch.
 * performSearch stores the trimmed text in keyword, hides the history panel, shows the loading
 * overlay on the current page and refreshes that page's fragment through updateTabs. Swiping or
 * tapping a tab also goes through updateTabs, so the newly selected page is refreshed as well.
 * History is a JSON list of strings kept in preferences, written by the search button and shown as
 * tags by loadSearchHistory.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.fragment.main.SearchCourseFragment;
import com.syretec.dnapp.fragment.main.SearchTeacherFragment;
import com.syretec.dnapp.fragment.main.SearchTopicFragment;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.view.FlowlayoutTags;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    public EditText searchInput;
    private TextView searchButton;
    private ImageView clearHistoryButton;
    private TextView tab1Text, tab2Text, tab3Text;
    private View indicator1, indicator2, indicator3;
    private ViewPager viewPager;
    private View dataLayout, searchInfoLayout;
    private ArrayList<Fragment> fragments;
    private MainAdapter pagerAdapter;
    /**
     * The last trimmed query stored by performSearch; it is empty until the first search.
     */
    public String keyword = "";
    private SearchCourseFragment courseFragment;
    private SearchTopicFragment topicFragment;
    private SearchTeacherFragment teacherFragment;
    /**
     * In-memory copy of the stored history, rebuilt from preferences each time loadSearchHistory
     * runs.
     */
    ArrayList<String> historyList = new ArrayList<>();

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_search);
    }

    @Override
    protected void initConfig() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        dataLayout = findViewById(R.id.ll_data);
        searchInfoLayout = findViewById(R.id.ll_search_info);
        searchButton = findViewById(R.id.tv_search);
        tab1Text = findViewById(R.id.tv_1);
        tab2Text = findViewById(R.id.tv_2);
        tab3Text = findViewById(R.id.tv_3);
        indicator1 = findViewById(R.id.v1);
        indicator2 = findViewById(R.id.v2);
        indicator3 = findViewById(R.id.v3);
        viewPager = findViewById(R.id.vp);

        findViewById(R.id.iv_returns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While results are shown and the history panel is gone, back brings the panel
                // back instead of closing the screen; only a press with the panel visible
                // finishes.
                if (searchInfoLayout.getVisibility() == View.GONE)
                    searchInfoLayout.setVisibility(View.VISIBLE);
                else SearchActivity.this.finish();
            }
        });
        searchInput = findViewById(R.id.et_search);
        clearHistoryButton = findViewById(R.id.iv_search_delete);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores an empty string rather than an empty list; loadSearchHistory treats an
                // empty value as no history and shows no tags.
                PreferenceHelper.putString("search_hostory", "");
                loadSearchHistory();
                ToastUtils.showToast("历史记录删除成功");
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only query just shows the history panel and records
                // nothing.
                if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                    showSearchInfo();
                } else {
                    // The search runs before the history write. keyword takes the trimmed text,
                    // but history stores the raw text.
                    performSearch();
                    String json = PreferenceHelper.getString("search_hostory");
                    if (TextUtils.isEmpty(json)) {
                        historyList.clear();
                        historyList.add(searchInput.getText().toString());
                        PreferenceHelper.putString("search_hostory", JsonUtils.toJson(historyList));
                    } else {
                        // Duplicates are checked on the untrimmed text, so "java" and "java "
                        // become two entries; each new query goes at the end of the list.
                        ArrayList<String> list = JsonUtils.fromJson(json, ArrayList.class);
                        if (!list.contains(searchInput.getText().toString())) {
                            list.add(searchInput.getText().toString());
                            PreferenceHelper.putString("search_hostory", JsonUtils.toJson(list));
                        }
                    }
                    loadSearchHistory();
                }
            }
        });
        fragments = new ArrayList<>();
        courseFragment = new SearchCourseFragment();
        fragments.add(courseFragment);
        topicFragment = new SearchTopicFragment();
        fragments.add(topicFragment);
        teacherFragment = new SearchTeacherFragment();
        fragments.add(teacherFragment);
        pagerAdapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps every page's fragment retained rather than destroyed when it is off
        // screen, so showLoading and refresh can reach any of the three.
        viewPager.setOffscreenPageLimit(3);
        tab1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem fires onPageSelected, and so a refresh, only when the page
                // actually changes; tapping the tab already shown does nothing.
                viewPager.setCurrentItem(0);
            }
        });
        tab2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        tab3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Runs for swipes and tab taps alike, so every page switch refreshes the fragment
                // that is now shown.
                updateTabs(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The screen opens on the history panel, with tags loaded from preferences.
        showSearchInfo();
        loadSearchHistory();
    }

    /**
     * Highlights the tab and indicator of the given page and calls refresh on that page's
     * fragment; any page other than 0 or 1 is treated as the third.
     */
    private void updateTabs(int page) {
        if (page == 0) {
            tab1Text.setTextColor(Color.parseColor("#FFC72F"));
            tab2Text.setTextColor(Color.parseColor("#999999"));
            tab3Text.setTextColor(Color.parseColor("#999999"));
            indicator1.setVisibility(View.VISIBLE);
            indicator2.setVisibility(View.INVISIBLE);
            indicator3.setVisibility(View.INVISIBLE);
            courseFragment.refresh();
        } else if (page == 1) {
            tab1Text.setTextColor(Color.parseColor("#999999"));
            tab2Text.setTextColor(Color.parseColor("#FFC72F"));
            tab3Text.setTextColor(Color.parseColor("#999999"));
            indicator2.setVisibility(View.VISIBLE);
            indicator1.setVisibility(View.INVISIBLE);
            indicator3.setVisibility(View.INVISIBLE);
            topicFragment.refresh();
        } else {
            tab1Text.setTextColor(Color.parseColor("#999999"));
            tab2Text.setTextColor(Color.parseColor("#999999"));
            tab3Text.setTextColor(Color.parseColor("#FFC72F"));
            indicator3.setVisibility(View.VISIBLE);
            indicator1.setVisibility(View.INVISIBLE);
            indicator2.setVisibility(View.INVISIBLE);
            teacherFragment.refresh();
        }
    }

    /**
     * Rebuilds historyList from preferences and redraws the tags. Both branches wire the same tag
     * listener and differ only in whether the list starts empty.
     */
    private void loadSearchHistory() {
        String json = PreferenceHelper.getString("search_hostory");
        if (TextUtils.isEmpty(json)) {
            historyList.clear();
            FlowlayoutTags flowlayoutTags = findViewById(R.id.flt_history);
            showHistoryTags(flowlayoutTags, historyList);
            flowlayoutTags.setOnTagClickListener(new FlowlayoutTags.OnTagClickListener() {
                @Override
                public void onTagClick(String s) {
                    // A tag click fills the box with the tag, puts the cursor at its end and
                    // searches without adding to history, since the tag is already stored.
                    searchInput.setText(s);
                    searchInput.setSelection(s.length());
                    performSearch();
                }
            });
        } else {
            ArrayList<String> list = JsonUtils.fromJson(json, ArrayList.class);
            historyList.clear();
            historyList.addAll(list);
            FlowlayoutTags flowlayoutTags = findViewById(R.id.flt_history);
            showHistoryTags(flowlayoutTags, historyList);
            flowlayoutTags.setOnTagClickListener(new FlowlayoutTags.OnTagClickListener() {
                @Override
                public void onTagClick(String s) {
                    searchInput.setText(s);
                    searchInput.setSelection(s.length());
                    performSearch();
                }
            });
        }

    }

    public void showHistoryTags(FlowlayoutTags flowlayoutTags, List<String> tagList) {
        // Old tags are removed first so each reload shows the stored list once instead of adding
        // to what was drawn before.
        flowlayoutTags.removeAllViews();
        flowlayoutTags.setTags(tagList);
        flowlayoutTags.setTagsUncheckedColorAnimation(false);
    }

    private void hideSearchInfo() {
        searchInfoLayout.setVisibility(View.GONE);
    }

    private void showSearchInfo() {
        searchInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The overlay of the page being searched, which that page hides when its results arrive.
     */
    @Override
    public void showLoading() {
        // Pager positions follow the order of fragments (0 courses, 1 topics, 2 teachers), so the
        // current index picks the visible page's fragment.
        fragments.get(viewPager.getCurrentItem()).getView().findViewById(R.id.fl_loading).setVisibility(View.VISIBLE);
    }

    private void performSearch() {
        // keyword is set before updateTabs, so the refresh that updateTabs triggers comes after
        // the new query is stored. Only the current page is refreshed here; the others refresh on
        // their next selection.
        keyword = searchInput.getText().toString().trim();
        hideSearchInfo();
        showLoading();
        updateTabs(viewPager.getCurrentItem());
    }
}
