/*
 * Handles password sign-in and links to the forgot-password, code-login and registration screens.
 * onClick checks the input and hides the keyboard, then passes the request to a LoginPresenter
 * built in initData with this activity as its LoginView. Through that interface the activity
 * supplies the trimmed phone and password. It also implements showLoading, showError,
 * onLoginSuccess and onNewUser, and each of these either toggles the loading overlay or moves to
 * another screen.
 */
package com.syretec.dnapp.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.activity.login.presenter.LoginPresenter;
import com.syretec.dnapp.activity.login.view.LoginView;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.PhoneUtils;
import com.syretec.dnapp.utils.ToastUtils;

public class MVPLoginActivity extends BaseActivity implements View.OnClickListener, LoginView {
    private TextView forgetPwdText, registText, enterText, loginWithYzmText;
    private EditText phoneEdit, pwdEdit;
    private ImageView eyeIcon;
    private LoginPresenter presenter;
    private FrameLayout loadingLayout;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_login);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {

        AppUtils.setStatusBarColor(this, Color.parseColor("#A0A0A0"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, false);

        // The presenter is created before the views are bound, but login is only called from a
        // click, by which time the fields exist.
        presenter = new LoginPresenter(this);

        forgetPwdText = (TextView) findViewById(R.id.tv_forgetpwd);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        // The password starts masked. The eye icon's selected state records whether the text is
        // shown, so the two must change together.
        pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        registText = (TextView) findViewById(R.id.tv_regist);
        enterText = (TextView) findViewById(R.id.tv_enter);
        loginWithYzmText = (TextView) findViewById(R.id.tv_login_with_yzm);
        eyeIcon = (ImageView) findViewById(R.id.tv_eye);

        loginWithYzmText.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
        registText.setOnClickListener(this);
        enterText.setOnClickListener(this);
        eyeIcon.setOnClickListener(this);
    }

    @Override
    protected void initConfig() {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forgetpwd:
                startActivity(new Intent(AppUtils.getContext(), ForgetPwdActivity.class));
                break;
            case R.id.tv_login_with_yzm:
                startActivity(new Intent(AppUtils.getContext(), LoginWithYzmActivity.class));
                break;
            case R.id.tv_regist:
                startActivity(new Intent(AppUtils.getContext(), RegistActivity.class));
                break;
            case R.id.tv_enter:
                // The checks run in order: phone empty, phone format, password empty. Only the
                // first failure is shown, and the presenter is not called until all three pass.
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("手机号不能为空");
                } else if (!PhoneUtils.isValidPhone(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("请输入正确的手机号码");
                } else if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
                    ToastUtils.showToast("密码不能为空");
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    // The overlay is shown before presenter.login(), and showError is the callback
                    // that hides it again.
                    AppUtils.setViewVisible(loadingLayout, true);
                    presenter.login();
                }
                break;


            case R.id.tv_eye:
                // Selected means the password is currently visible, so a tap flips the masking,
                // the icon and the flag together.
                if (eyeIcon.isSelected()) {
                    eyeIcon.setSelected(false);
                    eyeIcon.setImageResource(R.drawable.login_eye);
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    eyeIcon.setSelected(true);
                    eyeIcon.setImageResource(R.drawable.login_see_eye);
                    // HideReturnsTransformationMethod displays the characters as typed.
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void showLoading() {
        AppUtils.setViewVisible(loadingLayout, true);
    }

    @Override
    public void showError() {
        // This only hides the overlay and shows no message of its own.
        AppUtils.setViewVisible(loadingLayout, false);
    }

    @Override
    public String getPhone() {
        // Returns the same trimmed value that onClick validated.
        return phoneEdit.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return pwdEdit.getText().toString().trim();
    }

    @Override
    public void onLoginSuccess() {
        // Finishing before starting MainActivity keeps the login screen off the back stack.
        finish();
        startActivity(new Intent(AppUtils.getContext(), MainActivity.class));
    }

    @Override
    public void onNewUser() {
        // Unlike the code-login screen, this passes only the phone, and it opens RegistActivity
        // rather than RegistSetInfoActivity.
        Intent intent = new Intent(AppUtils.getContext(), RegistActivity.class);
        intent.putExtra("telephone", phoneEdit.getText().toString().trim());
        startActivity(intent);
    }
}
