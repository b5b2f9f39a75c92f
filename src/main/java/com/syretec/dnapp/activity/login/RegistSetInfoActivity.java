/*
 * Finishes a registration whose phone number and verification code arrive as intent extras; this
 * screen collects only a nickname and a password. initConfig reads the extras, initData finds the
 * views and wires the return and register buttons, and onClick checks the form before
 * requestRegister posts all four values to the same register endpoint. The checks run in order
 * (password empty, name empty, password length, password format, name byte length) and stop at the
 * first failure with a toast. On success the session is saved, this screen and the login screen
 * are finished and the main screen opens.
 */
package com.syretec.dnapp.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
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
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PasswordUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public class RegistSetInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivReturn;
    private EditText pwdEdit;
    private EditText nameEdit;
    private TextView registButton;
    private FrameLayout loadingLayout;
    private String telephone;
    private String validCode;

    @Override
    protected void initConfig() {
        // Read before the views are built. Either value stays null if the starting intent lacks
        // that extra, and nothing here checks them before they are posted.
        telephone = getIntent().getStringExtra("telephone");
        validCode = getIntent().getStringExtra("validCode");
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_regist_set_info);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#A0A0A0"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, false);
        ivReturn = (ImageView) findViewById(R.id.iv_return);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        nameEdit = (EditText) findViewById(R.id.et_name);
        registButton = (TextView) findViewById(R.id.tv_regist);

        ivReturn.setOnClickListener(this);
        registButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_regist:
                try {
                    if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
                        ToastUtils.showToast("密码不能为空");
                    } else if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                        ToastUtils.showToast("你昵称不能为空");
                    } else if (pwdEdit.getText().toString().trim().length() < 6 || pwdEdit.getText().toString().trim().length() > 18) {
                        ToastUtils.showToast("请设置6到18位的密码");
                    } else if (!PasswordUtils.isValidPassword(pwdEdit.getText().toString().trim())) {
                        ToastUtils.showToast("您的密码格式不对,请设置包含数字和字母的密码");
                    } else if (nameEdit.getText().toString().getBytes("GBK").length < 4 || nameEdit.getText().toString().getBytes("GBK").length > 16) {
                        ToastUtils.showToast("请输入2-8个汉字/4-16个字符的昵称");
                    } else {
                        requestRegister();
                    }
                } catch (UnsupportedEncodingException e) {
                    ToastUtils.showToast("昵称格式不正确");
                }
                break;
        }
    }

    private void requestRegister() {
        // The keyboard is hidden and the overlay shown before posting; both callbacks below hide
        // the overlay again.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/userRegister")
                .tag(this)
                .params("name", nameEdit.getText().toString().trim())
                .params("pwd", EncryptUtils.encrypt(pwdEdit.getText().toString().trim()))
                .params("telephone", telephone)
                .params("validCode", validCode)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            // the response carries the session token, so only its size is logged
                            LogUtils.log("registset---" + s.length());
                            RegistBean registBean = JsonUtils.fromJson(s, RegistBean.class);
                            // A missing flag throws a NullPointerException, which the catch turns
                            // into the data-error toast. On success the session is saved, then
                            // this screen and the login screen are closed before the main screen
                            // starts.
                            if (registBean.flag.equals("success")) {
                                ToastUtils.showToast("注册成功");
                                UserSessionStore.saveUserInfo(registBean.userID, registBean.token, registBean.inviteCode, registBean.telephone, registBean.name);
                                finish();
                                AppUtils.finishActivity(MVPLoginActivity.class);
                                Intent intent = new Intent(AppUtils.getContext(), MainActivity.class);
                                startActivity(intent);
                            } else {
                                ToastUtils.showToast(registBean.message);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Runs after success, a server refusal or a parse failure alike, so the
                        // overlay never stays up after a reply.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }
}
