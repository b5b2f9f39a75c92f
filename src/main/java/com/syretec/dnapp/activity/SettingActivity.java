/*
 * Shows the signed-in user's profile summary and account actions. initData binds the views, wires
 * each row through bindClickListeners and calls loadUserInfo. loadUserInfo fills the header, name,
 * gender and intro rows from getMySetting and keeps the response in userInfo. Tapping a profile
 * row opens EditPersonInfoActivity with the kept values under request code 1, and a RESULT_OK
 * reply triggers another loadUserInfo. The contact row places a call through the CALL_PHONE
 * runtime permission under request code 10; the logout row clears the session, closes MainActivity
 * and this screen, and opens the login screen.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.login.MVPLoginActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.HeaderInfoBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.CacheCleanUtils;
import com.syretec.dnapp.utils.ImageLoaderUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {


    // 关于我们
    private LinearLayout aboutLayout;
    // 清除缓存
    private LinearLayout cacheLayout;
    // 退出登录
    private View logoutView;

    private ImageView headerImage;
    private TextView nameText;
    private TextView introText;
    private TextView genderText;

    private LinearLayout headerLayout;
    private LinearLayout nameLayout;
    private LinearLayout callLayout;
    private LinearLayout genderLayout;
    private LinearLayout introLayout;
    private LinearLayout suggestLayout;

    private FrameLayout loadingLayout;
    /**
     * Last successful getMySetting response. It stays null until one arrives, and while it is null
     * gotoEditInfo opens the editor without prefilled extras.
     */
    private HeaderInfoBean userInfo;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_setting);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, false);

        aboutLayout = findViewById(R.id.ll_about);

        // The agreement row has no field; its listener is attached here rather than in
        // bindClickListeners.
        findViewById(R.id.ll_yyhy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppUtils.getContext(), YHXYActivity.class));
            }
        });
        cacheLayout = findViewById(R.id.ll_qchc);
        logoutView = findViewById(R.id.tv_logout);

        suggestLayout = findViewById(R.id.ll_suggest);
        headerLayout = findViewById(R.id.ll_header);
        nameLayout = findViewById(R.id.ll_name);
        callLayout = findViewById(R.id.ll_callme);
        genderLayout = findViewById(R.id.ll_gender);
        introLayout = findViewById(R.id.ll_intro);

        nameText = findViewById(R.id.tv_name);
        introText = findViewById(R.id.tv_intro);
        genderText = findViewById(R.id.tv_gender);
        headerImage = findViewById(R.id.iv_header);

        bindClickListeners();
        loadUserInfo();
    }

    /**
     * Fills userInfo, and the header, name, gender and intro rows, from getMySetting.
     */
    private void loadUserInfo() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMySetting")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getMySetting-----" + s);
                        try {
                            HeaderInfoBean bean = JsonUtils.fromJson(s, HeaderInfoBean.class);
                            // Only a success flag with data updates the screen. Any other reply
                            // silently leaves the previous values, while a null flag or a parse
                            // failure throws into the catch and shows the data-error toast.
                            if (bean.flag.equals("success") && bean.data != null) {
                                userInfo = bean;
                                // DiskCacheStrategy.ALL keeps both the source and the transformed
                                // avatar on disk, and dontAnimate skips the fade-in.
                                Glide.with(AppUtils.getContext()).load(bean.data.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(headerImage);
                                nameText.setText(bean.data.name);
                                genderText.setText(bean.data.gender);
                                introText.setText(bean.data.personalProfile);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * A saved profile (EditPersonInfoActivity's RESULT_OK) reloads the rows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code that gotoEditInfo uses; other codes and cancelled edits leave the
        // rows unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadUserInfo();
        }
    }

    private void bindClickListeners() {
        cacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-item cancelable sheet. Tapping the item clears the image loader's cache,
                // issues the done toast, then runs CacheCleanUtils.clearAllCache, so the toast is
                // issued before that second clear runs.
                new ActionSheetDialog(SettingActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                        .addSheetItem("清除缓存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                ImageLoaderUtils.getInstance().clearCache(AppUtils.getContext());
                                ToastUtils.showToast("清理完成");

                                CacheCleanUtils.clearAllCache(SettingActivity.this);
                            }
                        }).show();
            }
        });

        // 退出登录
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog: the negative button only cancels, and just the positive
                // button logs out.
                final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                dialog.setMessage("确定退出登录？");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.cancel();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Session data is cleared first. Then this screen and MainActivity close,
                        // the grade preferences reset to an empty string and false, and the login
                        // screen starts.
                        UserSessionStore.clearUserInfo();
                        finish();

                        AppUtils.finishActivity(MainActivity.class);

                        PreferenceHelper.putString("NOW_GRADE", "");
                        PreferenceHelper.putBoolean("IS_SAVE_GRADE", false);
                        startActivity(new Intent(AppUtils.getContext(), MVPLoginActivity.class));

                        // Updates the push alias after the session was cleared. The logged-in
                        // branch registers the stored phone number, and otherwise the alias
                        // becomes an empty string; sequence 0 is passed either way. Exceptions
                        // from the push SDK are swallowed so the success toast still shows.
                        try {
                            if (UserSessionStore.isLoggedIn()) {
                                JPushInterface.setAlias(AppUtils.getContext(), 0, UserSessionStore.getPhoneNumber());
                            } else {
                                JPushInterface.setAlias(AppUtils.getContext(), 0, "");
                            }
                        } catch (Exception e) {

                        }

                        ToastUtils.showToast("退出登录成功");
                    }
                });
                dialog.show();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppUtils.getContext(), AboutActivity.class));
            }
        });

        suggestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppUtils.getContext(), SuggestActivity.class));
            }
        });

        // The header, name, gender and intro rows all open the same editor.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditInfo();
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditInfo();
            }
        });

        genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditInfo();
            }
        });

        introLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditInfo();
            }
        });

        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone();
            }
        });
    }

    /**
     * Opens the profile editor for a result under request code 1. It passes name, header, intro
     * and gender extras from userInfo only once a load has succeeded.
     */
    private void gotoEditInfo() {
        Intent intent = new Intent(SettingActivity.this, EditPersonInfoActivity.class);
        if (this.userInfo != null && this.userInfo.data != null) {
            intent.putExtra("name", this.userInfo.data.name);
            intent.putExtra("header", this.userInfo.data.headPortrait);
            intent.putExtra("intro", this.userInfo.data.personalProfile);
            intent.putExtra("gender", this.userInfo.data.gender);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * From API 23, if CALL_PHONE is not granted, the permission is requested under code 10 and the
     * call is placed only from onRequestPermissionsResult. Below API 23, or when the permission is
     * already granted, it dials at once.
     */
    private void callPhone() {
        // Android 6.0以上检查运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(AppUtils.getContext(), Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) { // 如果此权限没有获取
                ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10);
                return;
            } else {
                doCall();
            }
        } else {
            doCall();
        }
    }

    /**
     * ACTION_CALL places the call immediately and requires the CALL_PHONE permission, which
     * callPhone checks before getting here.
     */
    private void doCall() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:01000000000"));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty grantResults array, which arrives when the request is interrupted, or a
                // denial does nothing; the user has to tap the row again to be asked again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doCall();
                }
                break;
            default:
                // Request codes other than 10 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void initConfig() {

    }
}
