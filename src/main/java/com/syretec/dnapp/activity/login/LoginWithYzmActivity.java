/*
 * Signs a user in with a phone number and a code the server sends, using two OkGo POST requests
 * tagged with this activity. Tapping the get-code button checks the phone and calls
 * requestValidCode. On a "success" flag, that method disables the button and runs a 60-second
 * ValueAnimator that rewrites the button's label on each frame. Tapping login checks both fields
 * and calls loginWithYzm, which shows a loading overlay and posts the phone and code. It then
 * either stores the session and opens MainActivity, or shows the server's message and, for a new
 * user, opens RegistSetInfoActivity with both values.
 */
package com.syretec.dnapp.activity.login;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.RegistBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PhoneUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every click handler relies on the views bound in initData.
 */
public class LoginWithYzmActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit, yzmEdit;
    private TextView getYzmText, loginText;
    private ImageView backIcon;
    private FrameLayout loadingLayout;
    /**
     * Null until the first successful code request, which is why onDestroy checks it before
     * cancelling.
     */
    private ValueAnimator valueAnimator;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_login_with_yzm);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        // The status bar colour is fixed here rather than taken from the theme.
        AppUtils.setStatusBarColor(this, Color.parseColor("#A0A0A0"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The overlay starts hidden and is shown only while the login request is in flight.
        AppUtils.setViewVisible(loadingLayout, false);

        backIcon = (ImageView) findViewById(R.id.iv_return);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);
        yzmEdit = (EditText) findViewById(R.id.et_yzm);
        getYzmText = (TextView) findViewById(R.id.tv_get_yzm);
        loginText = (TextView) findViewById(R.id.tv_login);

        // All three views share this activity as their listener, and onClick tells them apart by
        // view id.
        backIcon.setOnClickListener(this);
        getYzmText.setOnClickListener(this);
        loginText.setOnClickListener(this);
    }

    @Override
    protected void initConfig() {

    }

    @Override
    protected void onDestroy() {
        // Pending replies and the countdown hold this screen and its views until they end.
        OkGo.getInstance().cancelTag(this);
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_yzm:
                // An empty phone is checked before its format, so the user sees the more basic
                // message first. On either failure no request is sent and the button stays
                // enabled.
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("手机号不能为空");
                    return;
                } else if (!PhoneUtils.isValidPhone(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("请输入正确的手机号码");
                    return;
                }
                requestValidCode();
                break;
            case R.id.tv_login:
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("手机号不能为空");
                    return;
                } else if (TextUtils.isEmpty(yzmEdit.getText().toString().trim())) {
                    ToastUtils.showToast("验证码不能为空");
                    return;
                } else if (!PhoneUtils.isValidPhone(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("请输入正确的手机号码");
                    return;
                }
                loginWithYzm();
                break;
            case R.id.iv_return:
                finish();
                break;
            default:
                break;
        }
    }

    private void requestValidCode() {
        // Tagging the request with this activity is what lets onDestroy cancel it through
        // cancelTag.
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getValidCode")
                .tag(this)
                .params("telephone", phoneEdit.getText().toString().trim())
                .params("codeType", "login")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            // getString throws if "flag" is missing, which lands in the catch and
                            // shows the generic data-error toast. Any flag other than "success"
                            // shows the server's "message" instead.
                            if (object.getString("flag").equals("success")) {
                                ToastUtils.showToast("发送验证码成功");
                                // Disabling the button blocks a second request while the countdown
                                // runs. Only the update listener below re-enables it.
                                getYzmText.setEnabled(false);
                                // 60-second countdown before the code can be requested again
                                valueAnimator = ValueAnimator.ofInt(60, 0).setDuration(60000);
                                // Linear interpolation makes the value fall evenly, one step per
                                // second. After 15 of the 60 seconds it reads 45, so the label
                                // shows "45秒后重发".
                                valueAnimator.setInterpolator(new LinearInterpolator());
                                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int count = (int) animation.getAnimatedValue();
                                        getYzmText.setText(count + "秒后重发");
                                        // The last frames, with values 1 and then 0, restore the
                                        // original label and re-enable the button. The reset
                                        // happens inside this update listener because no end
                                        // listener is registered.
                                        if (count <= 1) {
                                            getYzmText.setText("获取验证码");
                                            getYzmText.setEnabled(true);
                                        }
                                    }
                                });
                                valueAnimator.start();
                            } else {
                                ToastUtils.showToast(object.getString("message"));
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network failure leaves the button enabled, so the user can retry at
                        // once.
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    private void loginWithYzm() {
        // Using the decor view's window token hides the keyboard whichever field has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // The overlay is shown here and hidden at the end of both callbacks, whatever the outcome.
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/userCodeLogin")
                .tag(this)
                .params("telephone", phoneEdit.getText().toString().trim())
                .params("validCode", yzmEdit.getText().toString().trim())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            // The response carries the session token, so only its length is logged
                            LogUtils.log("loginyzm---" + s.length());
                            RegistBean registBean = JsonUtils.fromJson(s, RegistBean.class);
                            // If flag is null, the equals call throws and the catch below shows
                            // the data-error toast.
                            if (registBean.flag.equals("success")) {
                                ToastUtils.showToast("登录成功");
                                // The session is saved before this screen is left.
                                UserSessionStore.saveUserInfo(registBean.userID, registBean.token, registBean.inviteCode, registBean.telephone, registBean.name);
                                // finish() only schedules the close, so the startActivity call
                                // that follows still runs, and this screen does not stay on the
                                // back stack.
                                finish();
                                Intent intent = new Intent(AppUtils.getContext(), MainActivity.class);
                                startActivity(intent);
                            } else {
                                ToastUtils.showToast(registBean.message);
                                // A failed login for a number flagged isNew forwards the typed
                                // phone and code, so the next screen can reuse them. This screen
                                // stays open underneath.
                                if (registBean.isNew) {
                                    Intent intent = new Intent(LoginWithYzmActivity.this, RegistSetInfoActivity.class);
                                    intent.putExtra("telephone", phoneEdit.getText().toString().trim());
                                    intent.putExtra("validCode", yzmEdit.getText().toString().trim());
                                    startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // This runs after the try and catch, so the overlay is hidden on every
                        // onSuccess outcome, including a parse failure.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        // On a network error the overlay is hidden as well, so the user can try
                        // again.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }
}
