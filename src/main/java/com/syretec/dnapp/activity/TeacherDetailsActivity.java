/*
 * Shows a user's profile page with three swipeable tabs (courses, topics, info) whose fragments
 * are all filled from one profile request. When the "userId" extra equals the signed-in user, the
 * page first fetches the audit status and loads the profile only when that status is
 * "auditSuccess"; the other handled statuses show an unverified prompt that links to
 * IdentifyActivity. For any other user the profile is loaded directly, with that id sent as
 * otherUserID. The follow button switches between the follow and cancel requests according to the
 * ifFacus value kept in userInfo. The activity registers with EventBus in initData, unregisters in
 * onDestroy, and reloads the profile when a UserInfoRefreshEvent arrives.
 */
package com.syretec.dnapp.activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.bean.IdentifyStateBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.UserInfoBean;
import com.syretec.dnapp.event.FocusChangedEvent;
import com.syretec.dnapp.event.UserInfoRefreshEvent;
import com.syretec.dnapp.fragment.teacher.TeacherCourseListFragment;
import com.syretec.dnapp.fragment.teacher.TeacherInfoFragment;
import com.syretec.dnapp.fragment.teacher.TeacherTopicFragment;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TeacherDetailsActivity extends BaseActivity {

    private TextView titleText;
    private CircularImage headImage;
    private TextView nameText;
    /**
     * Shown as soon as the screen opens and hidden by the audit and profile callbacks, or shown
     * again by a refresh event.
     */
    private FrameLayout loadingLayout;
    /**
     * Prompt shown instead of the tabs when the signed-in user has no successful audit; its verify
     * text opens IdentifyActivity.
     */
    private LinearLayout noVerifyLayout;
    private TextView verifyText;
    /**
     * Serves as the follow/unfollow button for other users and is hidden on the user's own page.
     */
    private TextView infoText;
    private TextView noIdentifyText;
    /**
     * The three tab fragments are created in initTabs; the profile callback writes into them, so
     * initTabs must run before any load starts.
     */
    private TeacherInfoFragment infoFragment;
    private TextView tabCourse;
    private TextView tabTopic;
    private ViewPager viewPager;
    private TeacherCourseListFragment courseFragment;
    private TeacherTopicFragment topicFragment;
    private TextView tabInfo;
    /**
     * Hidden together with the pager while unverified and shown again on auditSuccess.
     */
    private LinearLayout bottomLayout;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_teacher_details);
    }

    @Override
    protected void initConfig() {

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        // Registration must be paired with the unregister in onDestroy so that onEventMainThread
        // keeps receiving events only while the activity lives.
        EventBus.getDefault().register(this);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // Stays visible until the first network response arrives.
        AppUtils.setViewVisible(loadingLayout, true);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        noVerifyLayout = (LinearLayout) findViewById(R.id.ll_me_no_verrify);
        verifyText = ((TextView) findViewById(R.id.tv_verify));
        verifyText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent toIdentifyActivity = new Intent(TeacherDetailsActivity.this, IdentifyActivity.class);
                startActivity(toIdentifyActivity);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.vp);
        tabCourse = (TextView) findViewById(R.id.tv_1);
        tabTopic = (TextView) findViewById(R.id.tv_2);
        tabInfo = (TextView) findViewById(R.id.tv_3);
        headImage = ((CircularImage) findViewById(R.id.iv_header));
        nameText = ((TextView) findViewById(R.id.tv_teacher_name));
        infoText = ((TextView) findViewById(R.id.tv_teacher_info));
        noIdentifyText = ((TextView) findViewById(R.id.tv_no_identify));
        titleText = (TextView) findViewById(R.id.tv_title);
        // For the user's own page, the name, title and hidden follow button are set from the
        // session before any network data arrives.
        if (getIntent().getStringExtra("userId").equals(UserSessionStore.getUserId())) {
            nameText.setText(UserSessionStore.getUserName());
            titleText.setText("个人主页");
            infoText.setVisibility(View.GONE);
        }
        // Must come before the loads below, because their callbacks fill the fragments created
        // here.
        initTabs();
        // The own page goes through the audit check first, which calls loadUserInfo only on
        // auditSuccess; other users skip straight to the profile.
        if (getIntent().getStringExtra("userId").equals(UserSessionStore.getUserId()))
            loadAuditInfo();
        else
            loadUserInfo();
    }

    private void initTabs() {
        // With three pages, a limit of 2 keeps every fragment alive whichever page is selected, so
        // none is destroyed when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        courseFragment = new TeacherCourseListFragment();
        fragments.add(courseFragment);
        topicFragment = new TeacherTopicFragment();
        fragments.add(topicFragment);
        infoFragment = new TeacherInfoFragment();
        fragments.add(infoFragment);
        // The list order fixes the page indices the tabs use: 0 courses, 1 topics, 2 info.
        MainAdapter mainAdapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(mainAdapter);
        viewPager.setCurrentItem(0);
        // The selected tab is drawn in #FFC72F and the others in #999999; the click handlers and
        // onPageSelected below repeat this so that taps and swipes give the same colours.
        tabCourse.setTextColor(Color.parseColor("#FFC72F"));
        tabTopic.setTextColor(Color.parseColor("#999999"));
        tabInfo.setTextColor(Color.parseColor("#999999"));
        tabCourse.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                viewPager.setCurrentItem(0);
                tabCourse.setTextColor(Color.parseColor("#FFC72F"));
                tabTopic.setTextColor(Color.parseColor("#999999"));
                tabInfo.setTextColor(Color.parseColor("#999999"));
            }
        });
        tabTopic.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                viewPager.setCurrentItem(1);
                tabTopic.setTextColor(Color.parseColor("#FFC72F"));
                tabCourse.setTextColor(Color.parseColor("#999999"));
                tabInfo.setTextColor(Color.parseColor("#999999"));
            }
        });
        tabInfo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                viewPager.setCurrentItem(2);
                tabInfo.setTextColor(Color.parseColor("#FFC72F"));
                tabCourse.setTextColor(Color.parseColor("#999999"));
                tabTopic.setTextColor(Color.parseColor("#999999"));
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        tabCourse.setTextColor(Color.parseColor("#FFC72F"));
                        tabTopic.setTextColor(Color.parseColor("#999999"));
                        tabInfo.setTextColor(Color.parseColor("#999999"));
                        break;
                    case 1:
                        tabTopic.setTextColor(Color.parseColor("#FFC72F"));
                        tabCourse.setTextColor(Color.parseColor("#999999"));
                        tabInfo.setTextColor(Color.parseColor("#999999"));
                        break;
                    // Index 2, the info page, falls here, as would any other index.
                    default:
                        tabInfo.setTextColor(Color.parseColor("#FFC72F"));
                        tabTopic.setTextColor(Color.parseColor("#999999"));
                        tabCourse.setTextColor(Color.parseColor("#999999"));
                        break;
                }
            }
        });
    }

    /**
     * Asks for the signed-in user's audit status and decides whether their own page shows the tabs
     * or the unverified prompt.
     */
    private void loadAuditInfo() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAuditInfo").headers("token",
                UserSessionStore.getToken()).headers("userID", UserSessionStore.getUserId()).tag(this).execute(new StringCallback() {

            public void onSuccess(String s, Call call, Response response) {
                parseResponse(s, call, response);
            }

            public void parseResponse(String s, Call call, Response response) {
                LogUtils.log("getAuditInfo-----" + s);
                try {
                    IdentifyStateBean info = JsonUtils.fromJson(s, IdentifyStateBean.class);
                    if (info.flag.equals("success")) {
                        // A null data object or a status of "audit" or "auditFailed" all give the
                        // unverified view. Any other status leaves the layout unchanged and only
                        // hides the overlay. A null reviewStatus throws and produces the
                        // data-error toast.
                        if(info.auditInfo.data == null)
                            showUnverified();
                        else if (info.auditInfo.reviewStatus.equals("audit"))
                            showUnverified();
                        else if (info.auditInfo.reviewStatus.equals("auditFailed"))
                            showUnverified();
                        else if (info.auditInfo.reviewStatus.equals("auditSuccess")) {
                            // Undoes the visibility changes made by showUnverified, then loads the
                            // profile; the overlay is hidden below while that second request is
                            // still running.
                            viewPager.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                            noVerifyLayout.setVisibility(View.GONE);
                            loadUserInfo();
                        }
                    } else
                        ToastUtils.showToast("数据异常");
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                }
                AppUtils.setViewVisible(loadingLayout, false);
            }

            @Override
            public void onError(Call call, Response response, Exception exception) {
                super.onError(call, response, exception);
                ToastUtils.showToast("网络异常");
                AppUtils.setViewVisible(loadingLayout, false);
            }
        });
    }

    /**
     * Empty for the user's own page, otherwise the viewed user's id. loadUserInfo sets it and
     * sends it as otherUserID, and toggleFocus and pushFocus reuse it, so those calls rely on
     * loadUserInfo having run first.
     */
    String otherUserId = "";
    /**
     * Holds the latest profile response; its ifFacus field is also changed by the follow callbacks
     * so that the button's next click picks the opposite request.
     */
    public UserInfoBean userInfo;

    public void loadUserInfo() {
        // Recomputed on every call, including reloads triggered by the refresh event.
        if (getIntent().getStringExtra("userId").equals(UserSessionStore.getUserId())) {
            otherUserId = "";
            infoText.setVisibility(View.GONE);
        } else {
            otherUserId = getIntent().getStringExtra("userId");
            infoText.setVisibility(View.VISIBLE);
        }
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyMainInfo").headers("userID",
                UserSessionStore.getUserId()).headers("token", UserSessionStore.getToken()).tag(this).params("otherUserID",
                otherUserId).execute(new StringCallback() {

            public void onSuccess(String s, Call call, Response response) {
                parseResponse(s, call, response);
            }

            public void parseResponse(String s, Call call, Response response) {
                LogUtils.log("getMyMainInfo-----" + s);
                try {
                    userInfo = JsonUtils.fromJson(s, UserInfoBean.class);
                    // When the flag is not "success", nothing is updated except that the overlay
                    // is hidden.
                    if (userInfo.flag.equals("success")) {
                        // Loads the avatar into the round image, with full disk caching and no
                        // animation.
                        Glide.with(AppUtils.getContext()).load(userInfo.myInfo.headPortrait).dontAnimate().diskCacheStrategy(
                                DiskCacheStrategy.ALL).into(headImage);
                        nameText.setText(userInfo.myInfo.name);
                        // ifFacus is compared as a string: only the exact value "true" shows the
                        // followed label; anything else shows the follow label.
                        if (userInfo.ifFacus.equals("true"))
                            infoText.setText("已关注");
                        else
                            infoText.setText("+关注");
                        // 课程
                        if (userInfo.videoList != null) {
                            courseFragment.setVideoList(userInfo.videoList);
                        } else {
                            courseFragment.showEmptyView();
                        }
                        // 主题
                        if (userInfo.projectList != null) {
                            topicFragment.setProjects(userInfo.projectList);
                        } else {
                            topicFragment.showEmptyView();
                        }
                        // info
                        if (userInfo.myInfo != null) {
                            infoFragment.showInfo(userInfo.myInfo);
                        }
                        // The server's ifMine value decides the final title and hides the follow
                        // button, even when the id comparison made earlier did not.
                        // updateEditVisibility receives the session id for the user's own page and
                        // the extra's id otherwise.
                        if (userInfo.ifMine.equals("true")) {
                            infoFragment.updateEditVisibility(UserSessionStore.getUserId());
                            titleText.setText("个人主页");
                            infoText.setVisibility(View.GONE);
                        } else {
                            infoFragment.updateEditVisibility(getIntent().getStringExtra("userId"));
                        }
                        // The listener reads userInfo at click time, not when it is set. For
                        // example, with ifFacus "true" a click calls toggleFocus(false); a
                        // successful cancel sets ifFacus to "false", so the next click follows
                        // again.
                        infoText.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                if (userInfo.ifFacus.equals("true"))
                                    toggleFocus(false);
                                else
                                    toggleFocus(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while parsing or binding shows the data-error toast and leaves
                    // the course tab showing its empty view.
                    ToastUtils.showToast("数据异常");
                    courseFragment.showEmptyView();
                }
                AppUtils.setViewVisible(loadingLayout, false);
            }

            // On a network failure the course tab is switched to its empty view so that it does
            // not stay blank.
            public void onError(Call call, Response response, Exception exception) {
                ToastUtils.showToast("网络异常");
                AppUtils.setViewVisible(loadingLayout, false);
                courseFragment.showEmptyView();
            }
        });
    }

    /**
     * true sends focusOn and false sends cancelFocusOn, both for otherUserId. Only a "success"
     * flag updates the label, ifFacus and listeners; any other flag produces no change and no
     * toast, and the overlay is not touched.
     */
    private void toggleFocus(boolean isAdd) {
        if (isAdd)
            OkGo.post(AppConstants.BASE_URL + "/2/xddDN/focusOn").headers("userID", UserSessionStore.getUserId()).headers(
                    "token", UserSessionStore.getToken()).tag(this).params("otherUserID", otherUserId).execute(
                    new StringCallback() {

                        public void onSuccess(String s, Call call, Response response) {
                            parseResponse(s, call, response);
                        }

                        public void parseResponse(String s, Call call, Response response) {
                            LogUtils.log("guanzhu-----" + s);
                            try {
                                if (JsonUtils.fromJson(s, StateBean.class).flag.equals("success")) {
                                    infoText.setText("已关注");
                                    ToastUtils.showToast("关注成功");
                                    // Flipping ifFacus here makes the button's next click send a
                                    // cancel. The event tells other subscribers that the follow
                                    // state changed, and pushFocus then notifies the followed
                                    // user.
                                    userInfo.ifFacus = "true";
                                    EventBus.getDefault().post(new FocusChangedEvent());
                                    pushFocus();
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast("关注失败");
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception exception) {
                            ToastUtils.showToast("关注失败");
                        }
                    });
        else
            OkGo.post(AppConstants.BASE_URL + "/2/xddDN/cancelFocusOn").headers("userID",
                    UserSessionStore.getUserId()).headers("token", UserSessionStore.getToken()).tag(this).params("otherUserID",
                    otherUserId).execute(new StringCallback() {

                public void onSuccess(String s, Call call, Response response) {
                    parseResponse(s, call, response);
                }

                public void parseResponse(String s, Call call, Response response) {
                    LogUtils.log("guanzhu-----" + s);
                    try {
                        if (JsonUtils.fromJson(s, StateBean.class).flag.equals("success")) {
                            infoText.setText("+关注");
                            ToastUtils.showToast("取消关注成功");
                            EventBus.getDefault().post(new FocusChangedEvent());
                            // Resets the local state so the button's next click sends a follow
                            // request.
                            userInfo.ifFacus = "false";
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("取消关注失败");
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception exception) {
                    ToastUtils.showToast("取消关注失败");
                }
            });
    }

    /**
     * Swaps the tabs and bottom bar for the verify prompt, hides the follow button and replaces
     * the avatar with the local no-identify image.
     */
    private void showUnverified() {
        noIdentifyText.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        noVerifyLayout.setVisibility(View.VISIBLE);
        Glide.with(AppUtils.getContext()).load(R.drawable.no_identify_icon).dontAnimate().diskCacheStrategy(
                DiskCacheStrategy.ALL).into(headImage);
    }

    /**
     * Shows the overlay again and reloads the profile; the audit check is not repeated on a
     * refresh.
     */
    @Subscribe
    public void onEventMainThread(UserInfoRefreshEvent event) {
        AppUtils.setViewVisible(loadingLayout, true);
        loadUserInfo();
    }

    /**
     * Pairs with the registration in initData so that the bus stops delivering events to a
     * destroyed activity.
     */
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends a push of type "focus" to otherUserId after a successful follow; the response is only
     * logged, and a network error only shows a toast.
     */
    private void pushFocus() {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/push").headers("token",
                UserSessionStore.getToken()).headers("userID", UserSessionStore.getUserId())
                .tag(this).params("pushType", "focus").params("pushedUserID", otherUserId).execute(
                new StringCallback() {

                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        LogUtils.log("push-----" + s);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception exception) {
                        super.onError(call, response, exception);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

}
