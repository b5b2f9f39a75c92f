/*
 * Collects a withdrawal payment password in a SixPwdNewView and registers it with the server. When
 * the view reports that input is finished, the listener in initData hides the keyboard and calls
 * submitPayPwd. submitPayPwd shows the loading overlay and posts the encrypted password. On a
 * success flag it forwards the user according to the "type" extra and the stored bank-card flag. A
 * failure flag, a parse exception or a network error shows a toast, clears the entry for another
 * try and hides the overlay.
 */
package com.syretec.dnapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.SixPwdNewView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 提现设置密码页
 */
public class SetPwdActivity extends BaseActivity {

    /**
     * Password entry view; its text is cleared after every failed submission so that the next
     * completed entry starts a fresh request.
     */
    private SixPwdNewView pwdView;
    /**
     * Loading overlay; hidden at start and shown while a postPayPwd request is being handled.
     */
    private FrameLayout loadingLayout;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_set_pwd);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, false);

        pwdView = findViewById(R.id.six_pwds);
        pwdView.initStyle(R.drawable.border_black_white, 6, 1f, R.color.color_333333, R.color.color_333333, 30);

        pwdView.setOnTextFinishListener(new SixPwdNewView.OnTextFinishListener() {
            @Override
            public void onFinish(String content) {
                // Hides the soft keyboard attached to the password view's window before the
                // request goes out.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pwdView.getWindowToken(), 0);

                submitPayPwd(content);
            }
        });
    }

    /**
     * Sends the finished entry as the payPwd form field, passed through EncryptUtils.encrypt, with
     * the session token and userID as headers; the request is tagged with this activity.
     */
    private void submitPayPwd(String content) {
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postPayPwd")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .params("payPwd", EncryptUtils.encrypt(content))
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("postPayPwd-----" + s);

                        try {
                            StateBean bean = JsonUtils.fromJson(s, StateBean.class);
                            // Only a "success" flag is accepted. A null flag or JSON that fails to
                            // parse throws and reaches the catch below, which gives the same toast
                            // and reset.
                            if (bean.flag.equals("success")) {
                                // A missing "type" extra makes getStringExtra return null, and the
                                // equals call then throws into the catch. "bank" leads to the card
                                // flow; every other value leads to the balance withdrawal screen.
                                if (getIntent().getStringExtra("type").equals("bank")) {

                                    // 判断是否绑定银行卡
                                    if (UserSessionStore.getBankCardFlag().equals("true")) {
                                        Intent intent = new Intent(SetPwdActivity.this, TixianToCardActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // With no bound card, the card chooser opens in "add"
                                        // mode. Each branch finishes this activity, so Back does
                                        // not return to the password screen.
                                        Intent intent = new Intent(SetPwdActivity.this, ChooseCardActivity.class);
                                        intent.putExtra("type", "add");
                                        startActivity(intent);
                                        finish();
                                    }



                                } else {
                                    Intent intent = new Intent(SetPwdActivity.this, TixianToYueActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            } else {
                                ToastUtils.showToast("数据异常");
                                pwdView.clearText();
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            pwdView.clearText();
                        }

                        // Runs after every handled response, including after finish(), so the
                        // overlay is hidden once the reply is processed.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        pwdView.clearText();
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }


    @Override
    protected void initConfig() {

    }
}
