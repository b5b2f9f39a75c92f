/*
 * Shows one course video's details screen. At startup it sends a "browse" record and fetches the
 * detail JSON for the intent's "_id". That single response sets up the player, the price, bargain
 * and buy bar, and a tabbed pager of detail fragments. The shared videoDetails field is null until
 * a load finishes, and the share menu, tabs, bargain and buy actions all read it afterwards. A
 * failed load shows a retry view, and both that retry and a posted RefreshEvent run loadDetails
 * again. The bargain and buy requests disable their button until their callback runs.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.MainAdapter;
import com.syretec.dnapp.bean.KanjiaBean;
import com.syretec.dnapp.bean.VideoDetailsBean;
import com.syretec.dnapp.event.RefreshEvent;
import com.syretec.dnapp.fragment.DetailLeftFragment;
import com.syretec.dnapp.fragment.DetailMiddleFragment;
import com.syretec.dnapp.fragment.DetailRightFragment;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.DialogView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.salient.artplayer.VideoView;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.ui.ControlPanel;

public class CourseDetailsActivity extends BaseActivity {

    /**
     * Error overlay: showNoNet makes it visible and a successful loadDetails hides it again.
     */
    private View noNetView;
    /**
     * Both are set only inside a successful loadDetails, so they stay null until the first good
     * response. Every later success builds a fresh ControlPanel.
     */
    private ControlPanel controlPanel;
    private VideoView videoView;

    /**
     * Copies the "ifBuy" intent extra into boughtFlag, which is false when the extra is absent.
     * Later code reads it both to unlock playback for a locked video and to block the buy action.
     */
    @Override
    protected void initConfig() {
       boughtFlag = getIntent().getBooleanExtra("ifBuy",false);
    }

    private FrameLayout loadingLayout;
    private TextView priceText;
    private TextView nowPriceText;
    private TextView originalPriceText;
    private TextView buyText;
    private TextView bargainText;
    private LinearLayout bargainLayout;
    private LinearLayout bottomLayout;
    /**
     * Parsed detail response and the one piece of shared state most methods read. loadDetails
     * replaces it on every parse, even one whose flag is not "success". openBuyPage replaces it
     * only on success, and requestBargain changes only its bargainState.
     */
    private VideoDetailsBean videoDetails;
    /**
     * Launch-time purchase hint from "ifBuy"; unlike the server's buyStatus, it never changes
     * after initConfig.
     */
    private boolean boughtFlag;
    private View moreButton;
    /**
     * True once any branch of loadDetails unlocks playback. The more-button reads it to decide
     * whether the Report item is offered.
     */
    private boolean canWatch = false;
    /**
     * Sets the status bar colour and content view, registers for events and wires the more-button.
     * It then looks up the fixed views, shows the loading overlay and fires the browse and detail
     * requests. Both requests are asynchronous, so the order in which they complete is not fixed.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {

        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        setContentView(R.layout.activity_course_details);

        // Needed for onEventMainThread to receive RefreshEvent; onDestroy holds the matching
        // unregister.
        EventBus.getDefault().register(this);
        moreButton = findViewById(R.id.iv_jubao);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share reads the loaded details: before they arrive or after they failed there is nothing to share.
                if (videoDetails == null || videoDetails.videoDetile == null) {
                    return;
                }
                // Viewers who can watch get two sheet items, Share and Report ("举报"); everyone
                // else gets Share only.
                if(canWatch){
                    new ActionSheetDialog(CourseDetailsActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("分享", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Math.random() returns a value in [0,1), so scaling by the array
                            // length and truncating always gives a valid index. With seven texts,
                            // 0.5 becomes 3.5 and then 3; 0.999 becomes 6.99 and then 6, never 7.
                            int randomPosition = (int)(Math.random() * (shareTexts.length));
                            LogUtils.log(shareTexts[randomPosition]);
                            // The shared link carries the intent's "_id". The thumbnail and title
                            // come from the loaded details, which the null check above guarantees
                            // exist.
                            UMWeb web = new UMWeb("https://share.example/shareVideo/index.html?videoID=" + getIntent().getStringExtra("_id"));
                            web.setThumb(new UMImage(AppUtils.getContext(),videoDetails.videoDetile.imageUrl));  //缩略图
                            web.setDescription(shareTexts[randomPosition]);//描述
                            web.setTitle("DN视频：'" + videoDetails.videoDetile.title);//标题
                            // open() shows a panel restricted to the three WEIXIN targets and lets
                            // the user pick one, unlike the bargain dialog, which shares straight
                            // to one platform.
                            new ShareAction(CourseDetailsActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN_FAVORITE)
                                    .withMedia(web)
                                    .open();
                        }
                    }).addSheetItem("举报", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Report opens JubaoActivity with the same video id under the extra
                            // name "id".
                            Intent intent=new Intent(AppUtils.getContext(), JubaoActivity.class);
                            intent.putExtra("id", getIntent().getStringExtra("_id"));
                            startActivity(intent);
                        }
                    }).show();
                }else {
                    // Locked-video variant: the same share action, without the Report item.
                    new ActionSheetDialog(CourseDetailsActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("分享", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            int randomPosition = (int)(Math.random() * (shareTexts.length));
                            LogUtils.log(shareTexts[randomPosition]);
                            UMWeb web = new UMWeb("https://share.example/shareVideo/index.html?videoID=" + getIntent().getStringExtra("_id"));
                            web.setThumb(new UMImage(AppUtils.getContext(),videoDetails.videoDetile.imageUrl));  //缩略图
                            web.setDescription(shareTexts[randomPosition]);//描述
                            web.setTitle("DN视频：'" + videoDetails.videoDetile.title);//标题
                            new ShareAction(CourseDetailsActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN_FAVORITE)
                                    .withMedia(web)
                                    .open();
                        }
                    }).show();
                }
            }
        });
        noNetView = findViewById(R.id.rl_nonet);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The overlay stays up until a request callback hides it. Both the success and error paths
        // of loadDetails hide it.
        AppUtils.setViewVisible(loadingLayout, true);
        priceText = (TextView) findViewById(R.id.tv_prize);
        originalPriceText = (TextView) findViewById(R.id.tv_prizes);
        nowPriceText = (TextView) findViewById(R.id.tv_prize_now);
        buyText = (TextView) findViewById(R.id.tv_buy);
        bargainText = (TextView) findViewById(R.id.tv_kanjia);
        bargainLayout = (LinearLayout) findViewById(R.id.ll_kanjia_prize);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);

        // The browse record fires on every creation, regardless of whether the detail load
        // succeeds.
        recordBrowse();
        loadDetails();

    }

    /**
     * Fetches the details with the session token and user id as headers and the intent "_id" as a
     * query parameter. The request is tagged with this activity. The first run comes from
     * initData, later runs come from the retry button and RefreshEvent, and each successful run
     * redraws the player, bottom bar and pager.
     */
    private void loadDetails() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNDetail")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("_id", getIntent().getStringExtra("_id"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getDNDetail-----" + s);
                        try {
                            // Assigned before the flag is checked, so a failed response still
                            // replaces the earlier details. A parse failure or a null flag throws
                            // into the catch below, which handles it like a non-success flag.
                            videoDetails = JsonUtils.fromJson(s, VideoDetailsBean.class);
                            if (videoDetails.flag.equals("success")) {
                                noNetView.setVisibility(View.GONE);
                                // Looked up again on every success and given a new ControlPanel,
                                // so a reload replaces the title, video URL and cover.
                                videoView = (VideoView) findViewById(R.id.salientVideoView);
                                controlPanel = new ControlPanel(CourseDetailsActivity.this);
                                videoView.setControlPanel(controlPanel);
                                TextView textView = (TextView) controlPanel.findViewById(R.id.tvTitle);
                                textView.setText(videoDetails.videoDetile.title);
                                videoView.setUp(videoDetails.videoDetile.videoUrl);
                                Glide.with(CourseDetailsActivity.this)
                                        .load(videoDetails.videoDetile.imageUrl)
                                        .into((ImageView) controlPanel.findViewById(R.id.video_cover));

                                // Access is decided in a fixed order: own video, then free charge
                                // type, then server buyStatus, and otherwise locked. The first two
                                // hide the bottom bar and show ¥0. A bought video keeps the bar,
                                // showing its price without the bargain button.
                                if(videoDetails.isMine.equals("true")){
                                    priceText.setText("¥0");
                                    controlPanel.setCanSee(true);
                                    canWatch = true;
                                    controlPanel.onStateIdle();
                                    bottomLayout.setVisibility(View.GONE);
                                }
                                else if(videoDetails.videoDetile.chargeType.equals("free")){
                                    priceText.setText("¥0");
                                    controlPanel.setCanSee(true);
                                    canWatch = true;
                                    controlPanel.onStateIdle();
                                    bottomLayout.setVisibility(View.GONE);
                                }
                                else if (videoDetails.buyStatus.equals("true")) {
                                    bargainText.setVisibility(View.GONE);
                                    priceText.setText("¥" + videoDetails.videoDetile.price);
                                    controlPanel.setCanSee(true);
                                    canWatch = true;
                                    controlPanel.onStateIdle();
                                    bottomLayout.setVisibility(View.VISIBLE);
                                } else {
                                    priceText.setText("¥" + videoDetails.videoDetile.price);
                                    originalPriceText.setText("原价¥" + videoDetails.videoDetile.price);
                                    controlPanel.setCanSee(false);
                                    canWatch = false;
                                    bottomLayout.setVisibility(View.VISIBLE);
                                    bargainText.setVisibility(View.VISIBLE);
                                    if (videoDetails.bargainState.equals("no")) {
                                        bargainText.setText("砍价");
                                        priceText.setVisibility(View.VISIBLE);
                                        bargainLayout.setVisibility(View.GONE);
                                    } else if (videoDetails.bargainState.equals("yes")) {
                                        priceText.setVisibility(View.GONE);
                                        // Concatenating with an empty string turns the rounded
                                        // value into the label text.
                                        nowPriceText.setText(AppUtils.round2(videoDetails.videoPrice) + "");
                                        bargainLayout.setVisibility(View.VISIBLE);
                                        bargainText.setText("砍价成功");
                                    } else if (videoDetails.bargainState.equals("ing")) {
                                        priceText.setVisibility(View.GONE);
                                        nowPriceText.setText(AppUtils.round2(videoDetails.videoPrice) + "");
                                        bargainLayout.setVisibility(View.VISIBLE);
                                        bargainText.setText("砍价中");
                                    }
                                    // Reads bargainState at click time, so a state updated by
                                    // requestBargain takes effect without rebinding. Only "no" and
                                    // "ing" start a bargain request; "yes" or any other value does
                                    // nothing.
                                    bargainText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (videoDetails.bargainState.equals("no")) {
                                                startBargain();
                                            } else if (!videoDetails.bargainState.equals("yes")
                                                    && videoDetails.bargainState.equals("ing")) {
                                                startBargain();
                                            }
                                        }
                                    });
                                    // A launch with "ifBuy" true unlocks playback even when the
                                    // server reports the video as locked. It greys the buy button
                                    // but leaves the bottom bar visible.
                                    if(boughtFlag){
                                        controlPanel.setCanSee(true);
                                        canWatch = true;
                                        controlPanel.onStateIdle();
                                        bargainText.setVisibility(View.GONE);
                                        buyText.setBackgroundColor(Color.parseColor("#cccccc"));
                                        buyText.setTextColor(Color.parseColor("#999999"));
                                        buyText.setText("已购买");
                                    }
                                }


                                // Runs after all access branches, so the buy button is greyed
                                // whenever the server says bought, including the own and free
                                // cases where the bar is hidden.
                                if (videoDetails.buyStatus.equals("true")) {
                                    buyText.setBackgroundColor(Color.parseColor("#cccccc"));
                                    buyText.setTextColor(Color.parseColor("#999999"));
                                    buyText.setText("已购买");
                                }
                                // The buy page opens only when neither the server's buyStatus nor
                                // the launch flag says bought; otherwise a toast says it is
                                // already purchased.
                                buyText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!videoDetails.buyStatus.equals("true") && !boughtFlag) {
                                            openBuyPage();
                                        } else {
                                            ToastUtils.showToast("此视频您已购买，可直接查看视频");
                                        }
                                    }
                                });
                                // Called only after a successful parse, because the pager's tab
                                // count and its fragments both depend on videoDetails.
                                setupPager();
                            } else {
                                ToastUtils.showToast("数据异常");
                                showNoNet();
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoNet();
                        }

                        // Reached on both success and failure, so the loading overlay never stays
                        // up after a response arrives.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        showNoNet();
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    /**
     * Records a "browse" action for this video id. The response is only logged, and there is no
     * onError override here, so a failure leaves the screen unchanged.
     */
    private void recordBrowse() {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/customerHandle")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("ID", getIntent().getStringExtra("_id"))
                .params("controlType", "browse")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("browse-----" + s);
                    }
                });
    }

    /**
     * Shows the error overlay and hides the bottom bar. setOnClickListener replaces any earlier
     * listener, so repeated failures do not stack retries. A retry shows the loading overlay and
     * runs loadDetails again.
     */
    private void showNoNet() {
        noNetView.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setViewVisible(loadingLayout, true);
                loadDetails();
            }
        });
    }

    /**
     * Pauses the shared player instance whenever the activity leaves the foreground, so playback
     * does not continue off screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideSoftInput();
        MediaPlayerManager.instance().pause();
    }

    /**
     * The layout is set by setContentView in initData instead, so nothing is supplied here.
     */
    @Override
    protected View inflateContentView() {
        return null;
    }

    /**
     * Another part of the app can post a RefreshEvent to make this screen reload its details
     * through the same path as the retry button.
     */
    @Subscribe
    public void onEventMainThread(RefreshEvent event) {
        AppUtils.setViewVisible(loadingLayout, true);
        loadDetails();
    }

    /**
     * Unregisters from the event bus and releases the player tied to this activity, so no event or
     * playback reaches a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        MediaPlayerManager.instance().releasePlayerAndView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tab views and the pager are assigned in setupPager, so they are null until the first
     * successful load.
     */
    private View leftTab;
    private View middleTab;
    private View rightTab;
    private TextView leftTabText;
    private TextView middleTabText;
    private TextView rightTabText;
    private View leftLine;
    private View middleLine;
    private View rightLine;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;

    /**
     * Binds the three tab headers to selectTab and fills the pager with detail fragments. Each
     * call builds a new fragment list and adapter, so a reload replaces every page. selectTab(0)
     * runs before the page listener is added, so the first tab is always highlighted after a load.
     */
    private void setupPager() {
        leftTab = findViewById(R.id.rl_main_left);
        middleTab = findViewById(R.id.rl_main_middle);
        rightTab = findViewById(R.id.rl_main_right);
        leftTabText = (TextView) findViewById(R.id.tv_main_left);
        middleTabText = (TextView) findViewById(R.id.tv_main_middle);
        rightTabText = (TextView) findViewById(R.id.tv_main_right);
        leftLine = findViewById(R.id.line_main_left);
        middleLine = findViewById(R.id.line_main_middle);
        rightLine = findViewById(R.id.line_main_right);
        viewPager = (ViewPager) findViewById(R.id.vp);
        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        middleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        // The same three conditions as the first access branches in loadDetails. Watchable videos
        // get two pages and the right tab hidden, and the rest get three pages. boughtFlag is not
        // part of this test, so an "ifBuy" launch of a locked video keeps three tabs.
        if(videoDetails.isMine.equals("true")||videoDetails.videoDetile.chargeType.equals("free") || videoDetails.buyStatus.equals("true") ) {
            rightTab.setVisibility(View.GONE);
            fragments = new ArrayList<>();
            fragments.add(DetailLeftFragment.newInstance(videoDetails));
            fragments.add(DetailMiddleFragment.newInstance(videoDetails));
        }else{
            rightTab.setVisibility(View.VISIBLE);
            fragments = new ArrayList<>();
            fragments.add(DetailLeftFragment.newInstance(videoDetails));
            fragments.add(DetailMiddleFragment.newInstance(videoDetails));
            fragments.add(DetailRightFragment.newInstance(videoDetails));
        }
        // A limit equal to the page count keeps every fragment alive while the user swipes between
        // tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        MainAdapter adapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        selectTab(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swiping routes through selectTab, so header colours and underlines follow the
                // pager as well as taps.
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Highlights one header, shows only its underline and moves the pager to that page. Any
     * position other than 0, 1 or 2 changes nothing.
     */
    private void selectTab(int position) {
        if (position == 0) {
            leftTabText.setTextColor(Color.parseColor("#FFC72F"));
            middleTabText.setTextColor(Color.parseColor("#999999"));
            rightTabText.setTextColor(Color.parseColor("#999999"));
            leftLine.setVisibility(View.VISIBLE);
            middleLine.setVisibility(View.GONE);
            rightLine.setVisibility(View.GONE);
            viewPager.setCurrentItem(0);
        } else if (position == 1) {
            leftTabText.setTextColor(Color.parseColor("#999999"));
            middleTabText.setTextColor(Color.parseColor("#FFC72F"));
            rightTabText.setTextColor(Color.parseColor("#999999"));
            leftLine.setVisibility(View.GONE);
            rightLine.setVisibility(View.GONE);
            middleLine.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(1);
        } else if (position == 2) {
            leftTabText.setTextColor(Color.parseColor("#999999"));
            middleTabText.setTextColor(Color.parseColor("#999999"));
            rightTabText.setTextColor(Color.parseColor("#FFC72F"));
            leftLine.setVisibility(View.GONE);
            middleLine.setVisibility(View.GONE);
            rightLine.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Logs the "live_full" analytics event on every configuration change. Portrait clears
     * fullscreen and shows the rl view; landscape sets fullscreen and hides it. Other orientation
     * values change neither.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MobclickAgent.onEvent(AppUtils.getContext(), "live_full");

        // 如果是竖屏
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 显示状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 设置显示的View
            findViewById(R.id.rl).setVisibility(View.VISIBLE);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 隐藏状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 设置需要隐藏的View
            findViewById(R.id.rl).setVisibility(View.GONE);

        }
    }
    /**
     * Share captions; the share action picks one at random for each share.
     */
    public String[] shareTexts = {"DN视频无难点，快来伸手点一点。", "难点，看来只有一点点。", "天天用DN，人人有高分。",
            "用心在DN，孩子有高分.","独立思考是好手，深度学习是能手，主动探究是高手。",
            "学之广在于不倦，不倦在于固志。","井淘五遍出好水，书读三回学问长。"};
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * When the player consumes the back press the activity stays open; otherwise normal back
     * handling finishes it.
     */
    @Override
    public void onBackPressed() {
        if (MediaPlayerManager.instance().backPress()) {
            return;
        }
        super.onBackPressed();
    }

    private void startBargain() {
        requestBargain();
    }


/**
 * Kept as a field so the dialog's cancel icon can dismiss it. It is assigned before show(), so it
 * is never null when that icon is clicked, and each successful bargain request replaces it.
 */
private DialogView dialog;
    /**
     * Disables the bargain button and shows the loading overlay to block repeat taps, then posts
     * the video's id, title, image and price. On success it opens the share dialog and redraws the
     * bargain layout from the returned state. Both callbacks hide the overlay and re-enable the
     * button.
     */
    private void requestBargain() {
        bargainText.setClickable(false);
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postBargaining")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("videoID", videoDetails.videoDetile._id)
                .params("videoTitle", videoDetails.videoDetile.title)
                .params("videoImage", videoDetails.videoDetile.imageUrl)
                .params("videoPrice", videoDetails.videoDetile.price)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("postBargaining-----" + s);
                        try {
                            final KanjiaBean kanjiaBean = JsonUtils.fromJson(s, KanjiaBean.class);
                            // A non-success flag shows nothing; only the overlay and the button
                            // are restored below.
                            if (kanjiaBean.flag.equals("success")) {
                                View view = AppUtils.inflateView(R.layout.dialog_appoint);
                                //从layout中找出控件
                                ImageView cancel = (ImageView) view.findViewById(R.id.iv_cancel);

                                ImageView cover = (ImageView) view.findViewById(R.id.iv_cover);
                                TextView name = (TextView) view.findViewById(R.id.tv_name);
                                TextView prize = (TextView) view.findViewById(R.id.tv_prize);

                                TextView shareCircle = (TextView) view.findViewById(R.id.tv_share_pyq);
                                TextView shareFriends = (TextView) view.findViewById(R.id.tv_share_hy);
                                TextView maxKanPrize = (TextView) view.findViewById(R.id.tv_max_kan_prize);

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                Glide.with(CourseDetailsActivity.this)
                                        .load(videoDetails.videoDetile.imageUrl)
                                        .centerCrop()
                                        .into(cover);

                                name.setText(videoDetails.videoDetile.title);
                                prize.setText("原价：￥" + videoDetails.videoDetile.price);
                                // Shows minPrice from the bargain response in the dialog's
                                // maximum-cut label.
                                maxKanPrize.setText(kanjiaBean.bargainInfo.minPrice +"");
                                shareFriends.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both dialog share buttons send the server's shareUrl
                                        // with the same title and description; they differ only in
                                        // the target platform.
                                        UMWeb web = new UMWeb(kanjiaBean.bargainInfo.shareUrl);
                                        web.setTitle("【DN视频】我想看'" + videoDetails.videoDetile.title + "'这个视频，快来帮我砍价吧");//标题
                                        web.setDescription("【DN视频】超实用的视频教育平台");
                                        web.setThumb(new UMImage(AppUtils.getContext(), videoDetails.videoDetile.imageUrl));  //缩略图
                                        // share() sends straight to the chosen platform without a
                                        // picker panel.
                                        new ShareAction(CourseDetailsActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).withText("【DN视频】" + videoDetails.videoDetile.title + "，快来帮我砍价吧").withMedia(web).share();
                                    }
                                });
                                shareCircle.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UMWeb web = new UMWeb(kanjiaBean.bargainInfo.shareUrl);
                                        web.setTitle("【DN视频】我想看'" + videoDetails.videoDetile.title + "'这个视频，快来帮我砍价吧");//标题
                                        web.setDescription("【DN视频】超实用的视频教育平台");
                                        web.setThumb(new UMImage(AppUtils.getContext(), videoDetails.videoDetile.imageUrl));  //缩略图
                                        new ShareAction(CourseDetailsActivity.this)
                                                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                                .withText("【DN视频】" + videoDetails.videoDetile.title + "，快来帮我砍价吧")
                                                .withMedia(web)
                                                .share();
                                    }
                                });
                                //创建弹出对话框
                                dialog = new DialogView(CourseDetailsActivity.this, view, true, true);

                                dialog.show();
                                // Copying the new state into videoDetails makes the bargain
                                // button's click listener see it on the next tap.
                                videoDetails.bargainState = kanjiaBean.bargainInfo.bargainState;
                                // Same layout rules as the locked branch of loadDetails.
                                // nowPriceText still shows videoPrice from the last detail load,
                                // because only bargainState is copied from this response.
                                priceText.setText("¥" + videoDetails.videoDetile.price);
                                originalPriceText.setText("原价¥" + videoDetails.videoDetile.price);
                                if (videoDetails.bargainState.equals("no")) {
                                    bargainText.setText("砍价");
                                    priceText.setVisibility(View.VISIBLE);
                                    bargainLayout.setVisibility(View.GONE);
                                } else if (videoDetails.bargainState.equals("yes")) {
                                    priceText.setVisibility(View.GONE);
                                    nowPriceText.setText(AppUtils.round2(videoDetails.videoPrice) + "");
                                    bargainLayout.setVisibility(View.VISIBLE);
                                    bargainText.setText("砍价成功");
                                } else if (videoDetails.bargainState.equals("ing")) {
                                    priceText.setVisibility(View.GONE);
                                    nowPriceText.setText(AppUtils.round2(videoDetails.videoPrice) + "");
                                    bargainLayout.setVisibility(View.VISIBLE);
                                    bargainText.setText("砍价中");
                                }

                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                        bargainText.setClickable(true);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout, false);
                        bargainText.setClickable(true);
                    }
                });
    }

    /**
     * Fetches the details again before going to BuyCourseActivity, so that screen receives the
     * current response. videoDetails is replaced only on a "success" flag, and this screen's
     * labels are not redrawn. The buy button stays disabled until either callback re-enables it.
     */
    private void openBuyPage() {
        buyText.setClickable(false);
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNDetail")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("_id", getIntent().getStringExtra("_id"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getDNDetail-----" + s);
                        try {
                            VideoDetailsBean details = JsonUtils.fromJson(s, VideoDetailsBean.class);
                            if (details.flag.equals("success")) {
                                videoDetails = details;
                                Intent intent = new Intent(CourseDetailsActivity.this, BuyCourseActivity.class);
                                if (videoDetails != null) {
                                    Bundle bundle = new Bundle();
                                    // putSerializable accepts only Serializable values, so
                                    // VideoDetailsBean must implement it for this call to compile.
                                    bundle.putSerializable("course_info", videoDetails);
                                    intent.putExtras(bundle);
                                }
                                startActivity(intent);
                            } else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                        buyText.setClickable(true);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout, false);
                        buyText.setClickable(true);
                    }
                });
    }
}
