/*
 * Hosts the app's four top-level pages in a MainViewPager with a bottom row of four tabs.
 * switchTab keeps the visible page and the tabs' enabled states in step. initData sets up the
 * views and sets a JPush alias: the phone number when logged in, otherwise an empty alias. It then
 * routes any push extras through onNewIntent, the same handler used when the activity receives a
 * later intent. Back presses go first to the shared media player. Otherwise two presses within one
 * second send the user to the launcher, finish every tracked activity and end the process.
 * checkGrade and postGrade are request helpers for the user's grade.
 */
package com.syretec.dnapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.fragment.main.FenLeiFragment;
import com.syretec.dnapp.fragment.main.MainNewFragment;
import com.syretec.dnapp.fragment.main.MeFragment;
import com.syretec.dnapp.fragment.main.QuestionFragment;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.MainViewPager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.salient.artplayer.MediaPlayerManager;

public class MainActivity extends BaseActivity {

    public static final int REQUEST_CODE = 10;
    /**
     * The index of each fragment in this list is both its pager page and the position argument of
     * switchTab.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Starts at 0, so the first back press is always more than a second later and only shows the
     * hint toast.
     */
    private long lastBackPressTime = 0;

    private MainViewPager viewPager;
    private MainAdapter pagerAdapter;

    private MainNewFragment homeFragment;
    private MeFragment meFragment;
    private FenLeiFragment categoryFragment;
    private QuestionFragment questionFragment;

    private RelativeLayout homeTab;
    private RelativeLayout followTab;
    private RelativeLayout questionTab;
    private RelativeLayout myTab;

    private ImageView homeIcon;
    private TextView homeText;

    private ImageView followIcon;
    private TextView followText;

    private ImageView questionIcon;
    private TextView questionText;

    private ImageView myIcon;
    private TextView myText;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_main);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(MainActivity.this, Color.parseColor("#FFC72F"));
        // Must run before onNewIntent so the tabs and pager exist. It also selects tab 0 before
        // any push routing opens another screen.
        setupViews();
        // 组册激光推送
        try {
            // Any exception from setting the alias is caught and ignored, so startup continues
            // either way.
            if (UserSessionStore.isLoggedIn()) {
                JPushInterface.setAlias(AppUtils.getContext(), 0, UserSessionStore.getPhoneNumber());
            } else {
                JPushInterface.setAlias(AppUtils.getContext(), 0, "");
            }
        } catch (Exception e) {

        }
        // A push tapped while the app had no screen starts this one with the push's extras.
        onNewIntent(getIntent());
    }

    /**
     * Reads a "type" extra. "comments" opens CourseDetailsActivity, passing the "id" extra on as
     * "_id". "focus" opens FansActivity with type "fans". Other values are ignored. A "type" extra
     * that is not a String makes getStringExtra return null, and the resulting exception is
     * swallowed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (intent.hasExtra("type")) {
                String type = intent.getStringExtra("type");
                if (type.equals("comments")) {
                    String id = intent.getStringExtra("id");
                    Intent detailsIntent = new Intent(AppUtils.getContext(), CourseDetailsActivity.class);
                    detailsIntent.putExtra("_id", id);
                    startActivity(detailsIntent);
                } else if (type.equals("focus")) {
                    Intent fansIntent = new Intent(AppUtils.getContext(), FansActivity.class);
                    fansIntent.putExtra("type", "fans");
                    startActivity(fansIntent);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupViews() {
        homeTab = (RelativeLayout) findViewById(R.id.rl_main);
        followTab = (RelativeLayout) findViewById(R.id.rl_guanzhu);
        questionTab = (RelativeLayout) findViewById(R.id.rl_question);
        myTab = (RelativeLayout) findViewById(R.id.rl_my);

        homeIcon = (ImageView) findViewById(R.id.iv_main);
        followIcon = (ImageView) findViewById(R.id.iv_guanzhu);
        questionIcon = (ImageView) findViewById(R.id.iv_question);
        myIcon = (ImageView) findViewById(R.id.iv_my);

        homeText = (TextView) findViewById(R.id.tv_main);
        questionText = (TextView) findViewById(R.id.tv_question);
        followText = (TextView) findViewById(R.id.tv_guanzhu);
        myText = (TextView) findViewById(R.id.tv_my);

        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });

        followTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });

        questionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(2);
            }
        });

        myTab.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                switchTab(3);
            }
        });

        viewPager = (MainViewPager) findViewById(R.id.main_viewPager);
        // A limit of 3 keeps the current page and all three others alive, so switching among the
        // four tabs does not rebuild fragments.
        viewPager.setOffscreenPageLimit(3);

        fragments = new ArrayList<>();

        homeFragment = new MainNewFragment();
        fragments.add(homeFragment);

        categoryFragment = new FenLeiFragment();
        fragments.add(categoryFragment);

        questionFragment = new QuestionFragment();
        fragments.add(questionFragment);

        meFragment = new MeFragment();
        fragments.add(meFragment);

        // The adapter receives the fragments in list order, so adding or reordering pages must
        // match switchTab's cases.
        pagerAdapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        switchTab(0);

    }

    /**
     * Sets the pager page without animation and enables only the chosen tab's icon and text,
     * disabling the other three. Positions 1 to 3 first ask meFragment to reload user info, but
     * position 0 does not. Any other position changes nothing. Tab 1 (followTab) shows
     * categoryFragment, the fragment at index 1.
     */
    private void switchTab(int position) {
        switch (position) {
            case 0:
                viewPager.setCurrentItem(0, false);
                homeIcon.setEnabled(true);
                homeText.setEnabled(true);

                myIcon.setEnabled(false);
                myText.setEnabled(false);

                questionIcon.setEnabled(false);
                questionText.setEnabled(false);

                followIcon.setEnabled(false);
                followText.setEnabled(false);
                break;
            case 1:
                // Called on the fragment at page 3 even though page 1 is being shown.
                meFragment.loadUserInfo();
                viewPager.setCurrentItem(1, false);
                homeIcon.setEnabled(false);
                homeText.setEnabled(false);

                myIcon.setEnabled(false);
                myText.setEnabled(false);

                questionIcon.setEnabled(false);
                questionText.setEnabled(false);

                followIcon.setEnabled(true);
                followText.setEnabled(true);
                break;
            case 2:
                meFragment.loadUserInfo();
                viewPager.setCurrentItem(2, false);
                homeIcon.setEnabled(false);
                homeText.setEnabled(false);

                myIcon.setEnabled(false);
                myText.setEnabled(false);

                questionIcon.setEnabled(true);
                questionText.setEnabled(true);

                followIcon.setEnabled(false);
                followText.setEnabled(false);
                break;
            case 3:
                meFragment.loadUserInfo();
                viewPager.setCurrentItem(3, false);
                homeIcon.setEnabled(false);
                homeText.setEnabled(false);

                myIcon.setEnabled(true);
                myText.setEnabled(true);

                questionIcon.setEnabled(false);
                questionText.setEnabled(false);

                followIcon.setEnabled(false);
                followText.setEnabled(false);
                break;
        }
    }

    @Override
    protected void initConfig() {

    }

    @Override
    public void onBackPressed() {
        // If the player manager reports that it handled the press, nothing else happens. Otherwise
        // the player and its view are released before the exit check.
        if (MediaPlayerManager.instance().backPress()) return;
        MediaPlayerManager.instance().releasePlayerAndView(this);
        // Example: with lastBackPressTime at 5000 ms, a press at 5600 gives 600, which is not
        // above 1000, so the app exits. A press at 6200 gives 1200, which shows the toast again
        // and resets the timestamp.
        if ((System.currentTimeMillis() - lastBackPressTime) > 1000) {
            ToastUtils.showToast("再按一次退出程序");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
            // Brings the launcher to the front before the activities close, so the user lands on
            // the home screen.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            List<Activity> activities = AppUtils.getActivities();
            // Finishes tracked activities from the last in the list to the first. System.exit then
            // ends the whole process.
            for (int i = activities.size() - 1; i >= 0; i--) {
                activities.get(i).finish();
            }
            System.exit(0);
        }
    }

    /**
     * Opens ChooseGradeActivity only when the reply flag is "success", grade is non-empty and the
     * IS_SAVE_GRADE preference is false. No onError is overridden, and parse errors are swallowed,
     * so failures show nothing.
     */
    private void checkGrade() {
        OkGo.get(AppConstants.BASE_URL + "/xddDN/getIfGrade").headers("userID", UserSessionStore.getUserId()).headers("token", UserSessionStore.getToken()).tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                handleResponse(s, call, response);
            }

            public void handleResponse(String s, Call call, Response response) {
                LogUtils.d("getIfGrade-----" + s);
                try {
                    StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                    if (stateBean.flag.equals("success")) {
                        if (stateBean.grade == null || TextUtils.isEmpty(stateBean.grade)) {
                            return;
                        }
                        if (!PreferenceHelper.getBoolean("IS_SAVE_GRADE")) {
                            Intent intent = new Intent(AppUtils.getContext(), ChooseGradeActivity.class);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Sends the grade as the fixed value "一年级" in a request header, not as a form parameter. The
     * reply is logged and parsed, and any exception is swallowed.
     */
    private void postGrade() {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postMyGrade").headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .headers("grade", "一年级")
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        handleResponse(s, call, response);
                    }

                    public void handleResponse(String s, Call call, Response response) {
                        LogUtils.d("getIfGrade-----" + s);
                        try {
                            StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                            if (stateBean.flag.equals("success")) {

                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }
}
