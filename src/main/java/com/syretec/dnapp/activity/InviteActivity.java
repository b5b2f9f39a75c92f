/*
 * Shows the user's invite code and offers two ways to pass it on: copying a fixed message that
 * contains the code, or sharing an image of the current screen. initData wires the buttons and
 * shows the loading overlay. It fills the code from UserSessionStore, starts the ScreenshotHelper
 * and then calls loadInviteCode. loadInviteCode uses the cached code if there is one, or fetches
 * it, stores it and shows it. The share button asks for storage permission, captures the window on
 * a worker thread, writes a PNG and hands the path back to the UI thread for shareImage. The
 * helper is started in initData and released in onDestroy, so both must stay paired.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.RegistBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.ScreenshotHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class InviteActivity extends BaseActivity {

    private TextView copyButton;
    private TextView inviteNumsView;
    /**
     * Written by the capture thread and read by the Runnable it posts to the UI thread. The file
     * name is fixed, so each capture overwrites the previous one.
     */
    private String screenshotPath;
    private FrameLayout loadingLayout;
    /**
     * Created and started in initData and released in onDestroy. Its callback sends any image path
     * it reports to shareImage, the same sink the share button uses.
     */
    private ScreenshotHelper screenshotHelper;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_invite);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(InviteActivity.this, Color.parseColor("#FFC72F"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });
        // The overlay is shown before loadInviteCode runs. Every branch there hides it again: the
        // cached branch, a parsed reply, an unparsable reply and a network error.
        AppUtils.setViewVisible(loadingLayout, true);
        copyButton = (TextView) findViewById(R.id.tv_copy);
        inviteNumsView = (TextView) findViewById(R.id.tv_invite_nums);
        // Shows whatever code is cached right away. It is replaced once a fetched code has been
        // saved.
        inviteNumsView.setText(UserSessionStore.getInviteCode());
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The code is read at click time, so a code fetched after the screen opened is
                // included. If nothing is cached yet, string concatenation inserts the text
                // "null".
                clipboard.setText("学是知识的分解；考是知识的组合。DN视频，最懂你。邀请码：'" + UserSessionStore.getInviteCode() + "'，快去邀请你的朋友们来共同下载吧。下载地址：https://app.example/download。");
                ToastUtils.showToast("复制成功，可以发给朋友们了。");
            }
        });
        // Built with the application context rather than the activity. Any image it captures is
        // shared through the same path as the manual screenshot.
        screenshotHelper = ScreenshotHelper.create(AppUtils.getContext());
        screenshotHelper.setCallback(new ScreenshotHelper.Callback() {
            @Override
            public void onCaptured(String imagePath) {
                shareImage(imagePath);
            }
        });
        screenshotHelper.start();
        // Must run after inviteNumsView and loadingLayout are assigned, because both branches of
        // loadInviteCode use them.
        loadInviteCode();
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is requested, and the capture starts only from onFinish.
     * onClose, onDeny and onGuarantee are empty, so closing or denying the dialog ends the flow
     * with no message.
     */
    private void takeScreenshot() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        PermissionItem permissionItem = new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "内存", R.drawable.permission_ic_location);
        permissionItems.add(permissionItem);
        HiPermission.create(this).permissions(permissionItems).checkMutiPermission(new PermissionCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onFinish() {
                ToastUtils.showToast("正在截屏中。。。");

                // Bitmap copying, PNG compression and the file write happen off the UI thread.
                // Only the final share call is posted back to it.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        View decorView = getWindow().getDecorView();
                        //开启cache
                        decorView.setDrawingCacheEnabled(true);
                        //建立cache
                        decorView.buildDrawingCache();
                        //截图，并转bitmap
                        Bitmap cache = decorView.getDrawingCache();
                        // getDrawingCache can return null. In that case nothing is written or
                        // shared and no message appears.
                        if (cache != null) {
                            // Copies the cached bitmap, so the saved image does not depend on the
                            // view's drawing cache afterwards.
                            Bitmap bmp = Bitmap.createBitmap(cache);
                            // Any exception while opening or writing the file is caught here with
                            // no toast. The share step is then skipped.
                            try {
                                // 获取内置SD卡路径
                                String sdCardPath = Environment.getExternalStorageDirectory().getPath();
                                // 图片文件路径
                                screenshotPath = sdCardPath + File.separator + "screenshot.png";
                                File file = new File(screenshotPath);
                                FileOutputStream os = new FileOutputStream(file);
                                // PNG is lossless, so the quality value 100 has no effect on the
                                // output.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.flush();
                                os.close();
                                //分享图片
                                runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        // The share panel is opened from the UI thread. The path
                                        // is read from the field that was set just before on the
                                        // worker thread.
                                        shareImage(screenshotPath);
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onDeny(String permission, int position) {

            }

            @Override
            public void onGuarantee(String permission, int position) {

            }
        });
    }

    /**
     * 获取邀请码
     */
    private void loadInviteCode() {
        // A cached non-empty code ends the method with no request. A code saved by an earlier
        // fetch therefore stops later visits from hitting the network.
        if (UserSessionStore.getInviteCode() != null && !TextUtils.isEmpty(UserSessionStore.getInviteCode())) {
            inviteNumsView.setText(UserSessionStore.getInviteCode());
            AppUtils.setViewVisible(loadingLayout, false);
            return;
        }
        // The GET sends the session's userID and token as headers. tag(this) labels the request
        // with this activity.
        OkGo.get(AppConstants.BASE_URL + "/2/xddCoin/getMyInviteCode").headers("userID", UserSessionStore.getUserId()).headers("token", UserSessionStore.getToken()).tag(this).execute(new StringCallback () {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                handleResponse(s, call, response);
            }

            // The body is parsed twice: once into RegistBean only to read flag, then as a
            // JSONObject to read inviteCode. A missing flag or missing inviteCode throws, and the
            // catch shows the same error toast as a non-success flag.
            public void handleResponse(String s, Call call, Response response) {
                try {
                    RegistBean registBean = JsonUtils.fromJson(s, RegistBean.class);
                    if (registBean.flag.equals("success")) {
                        JSONObject jsonObject = new JSONObject(s);
                        String inviteCode = jsonObject.getString("inviteCode");
                        // The code is saved before it is displayed, so the view shows the stored
                        // value and later visits take the cached branch.
                        UserSessionStore.saveInviteCode(inviteCode);
                        inviteNumsView.setText(UserSessionStore.getInviteCode());
                    } else {
                        ToastUtils.showToast("数据异常");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                }
                // Hides the overlay on every outcome of a reply that arrived, whether it parsed or
                // not.
                AppUtils.setViewVisible(loadingLayout, false);
            }
            @Override
            public void onError(Call call, Response response, Exception e) {
                ToastUtils.showToast("网络异常");
                AppUtils.setViewVisible(loadingLayout, false);
            }
        });
    }

    /**
     * Opens a share panel limited to the three WEIXIN targets, with the image file as media. Only
     * a successful result records the analytics event "share". Start, error and cancel do nothing.
     */
    private void shareImage(String imagePath) {
        new ShareAction(InviteActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE)
                .withMedia(new UMImage(AppUtils.getContext(), new File(imagePath)))
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        MobclickAgent.onEvent(InviteActivity.this, "share", "分享邀请好友");
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {

                    }
                }).open();
    }

    @Override
    protected void initConfig() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper that initData started. It runs after super.onDestroy.
        screenshotHelper.release();
    }
}
