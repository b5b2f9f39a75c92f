/*
 * Resets the user's six-digit payment password using a verification code sent to the phone number
 * held by UserSessionStore. A code is requested as soon as the screen opens and again on each tap
 * of the get-code button, which then stays disabled through a 60-second countdown. The confirm
 * button checks both fields locally before resetPayPassword posts the encrypted password with the
 * code. A loading overlay covers the screen while that request runs.
 */
package com.syretec.dnapp.activity;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePayPwdActivity extends BaseActivity implements View
		.OnClickListener {

	private ImageView returnButton;
	private EditText codeInput;
	private EditText passwordInput;
	private TextView confirmButton;
	private TextView phoneView;
	private TextView getCodeButton;
	private FrameLayout loadingLayout;
	/**
	 * Drives the resend countdown; onDestroy cancels it so its updates stop touching the button.
	 */
	private ValueAnimator animator;

	@Override
	protected View inflateContentView() {
		return AppUtils.inflateView(R.layout.activity_change_pay_pwd);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void initData(Bundle savedInstanceState) {
		AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
		loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
		// The overlay starts hidden and is shown only while resetPayPassword's request is in
		// flight.
		AppUtils.setViewVisible(loadingLayout, false);
		returnButton = (ImageView) findViewById(R.id.iv_return);
		codeInput = (EditText) findViewById(R.id.et_yzm);
		passwordInput = (EditText) findViewById(R.id.et_pwd);
		confirmButton = (TextView) findViewById(R.id.tv_ok);
		phoneView = (TextView) findViewById(R.id.tv_phone);
		phoneView.setText(UserSessionStore.getPhoneNumber());
		getCodeButton = (TextView) findViewById(R.id.tv_get_yzm);
		returnButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		// Sends a code as soon as the screen opens, without a tap.
		requestValidCode();
	}

	@Override
	protected void initConfig() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_return:
				finish();
				break;
			case R.id.tv_ok:
				// Checks run in order on trimmed text and only the first failure is reported. With
				// a code filled in, the password "12345" gives the 6-digit toast, while " 123456 "
				// passes and is sent as 123456.
				if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
					ToastUtils.showToast("验证码不能为空");
				} else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
					ToastUtils.showToast("密码不能为空");
				} else if (passwordInput.getText().toString().trim().length() != 6) {
					ToastUtils.showToast("请设置6位数支付密码");
				} else {
					resetPayPassword(passwordInput.getText().toString().trim());
				}
				break;
			case R.id.tv_get_yzm:
				requestValidCode();
				break;
		}
	}

	private void resetPayPassword(String payPassword) {
		// The overlay is hidden again in both onSuccess and onError, so it goes away after any
		// reply.
		AppUtils.setViewVisible(loadingLayout, true);
		OkGo.post(AppConstants.BASE_URL + "/2/xddDN/resetPayPassword")
				.headers("token", UserSessionStore.getToken())
				.headers("userID", UserSessionStore.getUserId())
				.params("payPwd", EncryptUtils.encrypt(payPassword))
				.params("telephone", UserSessionStore.getPhoneNumber())
				.params("validCode", codeInput.getText().toString().trim()
				).tag(this).execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				LogUtils.log("postPayPwd-----" + s);
				try {
					StateBean stateBean = JsonUtils.fromJson(s, StateBean
							.class);
					// Any non-success flag gives the generic toast, not the server's message.
					if (stateBean.flag.equals("success")) {
						finish();
						ToastUtils.showToast("密码修改成功");
					} else {
						ToastUtils.showToast("数据异常");
					}
				} catch (Exception e) {
					ToastUtils.showToast("数据异常");
				}
				AppUtils.setViewVisible(loadingLayout, false);
			}

			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				ToastUtils.showToast("网络异常");
				AppUtils.setViewVisible(loadingLayout, false);
			}
		});
	}

	private void requestValidCode() {
		OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getValidCode")
				.headers("token", UserSessionStore.getToken())
				.headers("userID", UserSessionStore.getUserId())
				.tag(this).params("telephone", UserSessionStore
				.getPhoneNumber()).params("codeType", "payPwd").execute
				(new StringCallback() {
					@Override
					public void onSuccess(final String s, Call call,
					                      Response response) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							// Unlike resetPayPassword, a failure here shows the server's own
							// message field. A missing flag or message key throws and falls
							// through to 数据异常.
							if (jsonObject.getString("flag").equals("success"))
							{
								ToastUtils.showToast("发送验证码成功");
								// The button is disabled only after the server confirms, so a
								// failed send can be retried at once.
								getCodeButton.setEnabled(false);
								// Counts linearly from 60 down to 0 over 60000 ms, so after 30 s
								// the label reads 30秒后重发.
								animator = ValueAnimator.ofInt
										(60, 0).setDuration(1000 * 60);
								animator.setInterpolator(new LinearInterpolator
										());
								animator.addUpdateListener(new ValueAnimator
										.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate
											(ValueAnimator valueAnimator) {
										final int value = (Integer)
												valueAnimator.getAnimatedValue();
										getCodeButton.setText(value + "秒后重发");

										// Restores the label and button when the count reaches 1
										// rather than 0, so they come back slightly before the
										// full 60 s end.
										if (value <= 1) {
											getCodeButton.setText("获取验证码");
											getCodeButton.setEnabled(true);
										}
									}
								});
								animator.start();
							} else {
								ToastUtils.showToast(jsonObject
										.getString("message"));
							}
						} catch (Exception e) {
							ToastUtils.showToast("数据异常");
						}
					}

					@Override
					public void onError(Call call, Response response,
					                    Exception e) {
						ToastUtils.showToast("网络异常");
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Null when no code request has succeeded yet.
		if (animator != null) {
			animator.cancel();
		}
		super.onDestroy();
	}
}
