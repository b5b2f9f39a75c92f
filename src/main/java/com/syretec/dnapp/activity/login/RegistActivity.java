/*
 * Runs a one-screen sign-up: the user may pick a school grade in a dialog, asks the server to send
 * a verification code to the entered phone number, then submits the number, code, name and an
 * encrypted password. onClick routes the return, get-code and register buttons; the last two check
 * the form in a fixed order and stop at the first failure with a toast. A successful code request
 * starts a 60-second countdown that keeps the code button disabled. A successful registration
 * saves the session through UserSessionStore, closes this screen and the login screen and opens
 * the main screen. Both requests carry this activity as their OkGo tag so onDestroy can cancel
 * them.
 */
package com.syretec.dnapp.activity.login;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.syretec.dnapp.utils.PhoneUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.DialogView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivReturn;
    private ImageView eyeButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private EditText nameEdit;
    private TextView getCodeButton;
    private TextView registButton;
    private FrameLayout loadingLayout;
    private TextView gradeText;
    private LinearLayout gradeLayout;
    /**
     * Rebuilt each time the grade dialog opens; entry i is the label for the i-th tag view.
     */
    private ArrayList<String> gradeList;
    /**
     * Replaced on every opening of the dialog; the cancel and tag listeners read this field when
     * clicked, so they dismiss the dialog that is showing at that moment.
     */
    private DialogView gradeDialog;
    /**
     * Stays null until the first code request succeeds; kept in a field so onDestroy can stop the
     * countdown.
     */
    private ValueAnimator valueAnimator;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_regist);
    }

    /**
     * The last grade tapped in the dialog; empty until the user picks one.
     */
    private String grade = "";
    @Override
    protected void initConfig() {

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#A0A0A0"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, false);
        eyeButton = (ImageView) findViewById(R.id.iv_eye);
        ivReturn = (ImageView) findViewById(R.id.iv_return);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);
        // The login screen hands on the number it was given for a new user.
        phoneEdit.setText(getIntent().getStringExtra("telephone"));
        nameEdit = (EditText) findViewById(R.id.et_name);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        // The password starts masked; the eye button below switches between masked and plain text.
        pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        codeEdit = (EditText) findViewById(R.id.et_yzm);
        getCodeButton = (TextView) findViewById(R.id.tv_get_yzm);
        registButton = (TextView) findViewById(R.id.tv_regist);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        gradeLayout = (LinearLayout) findViewById(R.id.ll_grade);
        // Every tap inflates a new dialog view and wires it again, so no state survives from an
        // earlier opening except the grade saved in preferences.
        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gradeList = new ArrayList<>();
                View view = View.inflate(AppUtils.getContext(), R.layout.dialog_choose_grade, null);
                ImageView ivCancel = (ImageView) view.findViewById(R.id.iv_cancel);
                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gradeDialog.dismiss();
                    }
                });
                // Tags and gradeList are matched by position: tv_1 shows gradeList[0] and tv_13
                // shows gradeList[12]. The loop runs to tags.size(), so gradeList must have at
                // least as many entries as there are tags, or gradeList.get(i) throws.
                ArrayList<TextView> tags = new ArrayList<TextView>();
                TextView tv1 = (TextView) view.findViewById(R.id.tv_1);
                TextView tv2 = (TextView) view.findViewById(R.id.tv_2);
                TextView tv3 = (TextView) view.findViewById(R.id.tv_3);
                TextView tv4 = (TextView) view.findViewById(R.id.tv_4);
                TextView tv5 = (TextView) view.findViewById(R.id.tv_5);
                TextView tv6 = (TextView) view.findViewById(R.id.tv_6);
                TextView tv7 = (TextView) view.findViewById(R.id.tv_7);
                TextView tv8 = (TextView) view.findViewById(R.id.tv_8);
                TextView tv9 = (TextView) view.findViewById(R.id.tv_9);
                TextView tv10 = (TextView) view.findViewById(R.id.tv_10);
                TextView tv11 = (TextView) view.findViewById(R.id.tv_11);
                TextView tv12 = (TextView) view.findViewById(R.id.tv_12);
                TextView tv13 = (TextView) view.findViewById(R.id.tv_13);
                tags.add(tv1);
                tags.add(tv2);
                tags.add(tv3);
                tags.add(tv4);
                tags.add(tv5);
                tags.add(tv6);
                tags.add(tv7);
                tags.add(tv8);
                tags.add(tv9);
                tags.add(tv10);
                tags.add(tv11);
                tags.add(tv12);
                tags.add(tv13);


                gradeList = new ArrayList<String>();
                gradeList.clear();
                gradeList.add("一年级");
                gradeList.add("二年级");
                gradeList.add("三年级");
                gradeList.add("四年级");
                gradeList.add("五年级");
                gradeList.add("六年级");
                gradeList.add("初一");
                gradeList.add("初二");
                gradeList.add("初三");
                gradeList.add("高一");
                gradeList.add("高二");
                gradeList.add("高三");
                gradeList.add("幼儿园");
                for (int i = 0; i < tags.size(); i++) {
                    tags.get(i).setText(gradeList.get(i));
                    // The grade saved under NOW_GRADE gets the highlighted background, which marks
                    // the earlier choice when the dialog reopens. Every other tag gets the plain
                    // colour. If nothing is saved, no tag matches.
                    if (gradeList.get(i).equals(PreferenceHelper.getString("NOW_GRADE"))) {
                        tags.get(i).setBackgroundResource(R.drawable.grade_tag_bg);
                    } else {
                        tags.get(i).setBackgroundColor(Color.parseColor("#F8F8F7"));
                    }
                    // A fresh copy for each pass, because the anonymous listener can capture only
                    // an effectively final local, not the loop counter.
                    int index = i;
                    tags.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            gradeText.setText(gradeList.get(index));
                            grade = gradeList.get(index);
                            // Saving the choice is what lets the next opening of the dialog
                            // highlight it.
                            PreferenceHelper.putString("NOW_GRADE", gradeList.get(index));
                            gradeDialog.dismiss();
                        }
                    });
                }
                // The dialog is created after the listeners are set up. This is safe because the
                // listeners read gradeDialog only when clicked, and by then it is assigned.
                gradeDialog = new DialogView(RegistActivity.this, view, true, true);
                gradeDialog.show();
            }
        });

        ivReturn.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state records whether the password is shown. Selected means plain
                // text through HideReturnsTransformationMethod. Unselected puts the masking method
                // back and restores the closed-eye icon.
                if (eyeButton.isSelected()) {
                    eyeButton.setSelected(false);
                    eyeButton.setImageResource(R.drawable.login_eye);
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    eyeButton.setSelected(true);
                    eyeButton.setImageResource(R.drawable.login_see_eye);
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Pending replies and the countdown hold this screen and its views until they end.
        OkGo.getInstance().cancelTag(this);
        // Null if no code was ever sent, because the animator is only created after a successful
        // code request.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_get_yzm:
                // A code is requested only for a non-empty phone number that PhoneUtils accepts.
                // The same trimmed text is sent in requestValidCode.
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("手机号不能为空");
                } else if (!PhoneUtils.isValidPhone(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showToast("请输入正确的手机号码");
                } else {
                    requestValidCode();
                }
                break;
            case R.id.tv_regist:
                // The checks run in this order and only the first failure is reported: phone,
                // code, name empty, name byte length, phone format, password empty, password
                // length, password format.
                try {
                    if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                        ToastUtils.showToast("手机号不能为空");
                    } else if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
                        ToastUtils.showToast("验证码不能为空");
                    } else if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                        ToastUtils.showToast("姓名不能为空");
                    } else if (nameEdit.getText().toString().getBytes("GBK").length < 4 || nameEdit.getText().toString().getBytes("GBK").length > 16) {
                        ToastUtils.showToast("请输入2-8个汉字/4-16个字符的昵称");
                    } else if (!PhoneUtils.isValidPhone(phoneEdit.getText().toString().trim())) {
                        ToastUtils.showToast("请输入正确的手机号码");
                    } else if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
                        ToastUtils.showToast("密码不能为空");
                    } else if (pwdEdit.getText().toString().trim().length() < 6 || pwdEdit.getText().toString().trim().length() > 18) {
                        ToastUtils.showToast("请设置6到18位的密码");
                    } else if (!PasswordUtils.isValidPassword(pwdEdit.getText().toString().trim())) {
                        ToastUtils.showToast("您的密码格式不对,请设置包含数字和字母的密码");
                    } else {
                        requestRegister();
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("昵称格式不正确");
                }
                break;
        }
    }

    /**
     * Posts the trimmed phone number with codeType "regist" and reads the reply's "flag" field.
     * "success" starts the countdown, and any other flag shows the server's "message".
     */
    private void requestValidCode() {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getValidCode")
                .tag(this)
                .params("telephone", phoneEdit.getText().toString().trim())
                .params("codeType", "regist")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject root = new JSONObject(s);
                            if (root.getString("flag").equals("success")) {
                                ToastUtils.showToast("发送验证码成功");
                                // The button stays disabled until the countdown's listener turns
                                // it back on.
                                getCodeButton.setEnabled(false);
                                // Counts linearly from 60 to 0 over 60,000 ms, so the value drops
                                // about once a second. After 15 s it is 45, and the button shows
                                // 45 followed by the resend text.
                                valueAnimator = ValueAnimator.ofInt(60, 0).setDuration(60 * 1000);
                                valueAnimator.setInterpolator(new LinearInterpolator());
                                //监听数字的变化，
                                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int value = (int) animation.getAnimatedValue(); //显示动画值
                                        getCodeButton.setText(value + "秒后重发");
                                        // The button is re-enabled once the value reaches 1
                                        // instead of waiting for 0, so it is usable during the
                                        // last second. The final frame delivers 0, which also
                                        // meets the test.
                                        if (value <= 1) {
                                            getCodeButton.setText("获取验证码");
                                            getCodeButton.setEnabled(true);
                                        }
                                    }
                                });
                                valueAnimator.start();
                            } else {
                                ToastUtils.showToast(root.getString("message"));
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
     * The loading overlay stays up until onSuccess or onError hides it. The keyboard is hidden
     * first so the overlay is not covered.
     */
    private void requestRegister() {
        AppUtils.setViewVisible(loadingLayout, true);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/userRegister")
                .tag(this)
                .params("pwd", EncryptUtils.encrypt(pwdEdit.getText().toString().trim()))
                .params("telephone", phoneEdit.getText().toString().trim())
                .params("validCode", codeEdit.getText().toString().trim())
                .params("name", nameEdit.getText().toString().trim())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            // the response carries the session token, so only its size is logged
                            LogUtils.log("regist---" + s.length());
                            RegistBean registBean = JsonUtils.fromJson(s, RegistBean.class);
                            // If the reply has no flag, equals throws a NullPointerException,
                            // which the catch below turns into the data-error toast.
                            if (registBean.flag.equals("success")) {
                                ToastUtils.showToast("注册成功");
                                UserSessionStore.saveUserInfo(registBean.userID, registBean.token, registBean.inviteCode, registBean.telephone, registBean.name);
                                // Both sign-up entry screens are closed before the main screen
                                // opens, so pressing back from the main screen does not return to
                                // them.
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
                        // Runs after both success and failure, and after the catch, so the overlay
                        // is hidden whatever the reply contained.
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
