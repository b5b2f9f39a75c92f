/*
 * Second step of password recovery, for the phone number passed as the phone_number extra. It
 * requests a reset verification code as soon as it is set up. After each successful send it runs a
 * 60 second resend countdown on the code button. It submits the code with the new password once
 * local checks pass. Both requests are OkGo posts tagged with this activity, and onDestroy cancels
 * them along with the countdown. A successful reset closes the screen; other server flags show the
 * reply's message field.
 */
package com.syretec.dnapp.activity.login;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PasswordUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgetPwdAfterActivity extends BaseActivity implements View.OnClickListener
{
  private ImageView closeButton;
  private EditText codeInput;
  private EditText passwordInput;
  private TextView submitButton;
  private TextView phoneText;
  private TextView codeButton;
  private ValueAnimator animator;

  @Override
  protected View inflateContentView()
  {
    return AppUtils.inflateView(R.layout.activity_forgetpwd_after);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @Override
  protected void initData(Bundle savedInstanceState)
  {
    AppUtils.setStatusBarColor(this, Color.parseColor("#A0A0A0"));

    closeButton = (ImageView) findViewById(R.id.iv_return);
    codeInput = (EditText) findViewById(R.id.et_yzm);
    passwordInput = (EditText) findViewById(R.id.et_pwd);
    submitButton = (TextView) findViewById(R.id.tv_ok);
    phoneText = (TextView) findViewById(R.id.tv_phone);
    // The extra is re-read from the intent for each request rather than kept in a field.
    phoneText.setText(getIntent().getStringExtra("phone_number"));
    codeButton = (TextView) findViewById(R.id.tv_get_yzm);
    closeButton.setOnClickListener(this);
    submitButton.setOnClickListener(this);
    codeButton.setOnClickListener(this);

    // A code is sent without waiting for a tap on the code button.
    requestCode();
  }

  @Override
  protected void initConfig()
  {

  }

  @Override
  protected void onDestroy()
  {
    // Pending replies and the countdown hold this screen and its views until they end.
    OkGo.getInstance().cancelTag(this);
    // animator stays null until a code request succeeds.
    if (animator != null)
    {
      animator.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.iv_return:
        finish();
        break;
      case R.id.tv_get_yzm:
        requestCode();
        break;
      case R.id.tv_ok:

        // Checks stop at the first failure: empty code, empty password, length outside 6 to 18,
        // then the PasswordUtils format. For example, a 5-character password fails on length
        // before its format is looked at.
        if (TextUtils.isEmpty(codeInput.getText().toString().trim()))
        {
          ToastUtils.showToast("验证码不能为空");
          return;
        } else if (TextUtils.isEmpty(passwordInput.getText().toString().trim()))
        {
          ToastUtils.showToast("密码不能为空");
          return;
        } else if (passwordInput.getText().toString().trim().length() < 6 || passwordInput.getText().toString().trim().length() > 18)
        {
          ToastUtils.showToast("请设置6到18位的密码");
          return;
        } else if (!PasswordUtils.isValidPassword(passwordInput.getText().toString().trim()))
        {
          ToastUtils.showToast("您的密码格式不对,请设置包含数字和字母的密码");
          return;
        } else {
          resetPassword();
        }

        break;
    }
  }

  private void resetPassword()
  {
    PostRequest postRequest = OkGo.post(AppConstants.BASE_URL + "/2/xddDN/resetPassword");
    postRequest.tag(this);
    postRequest.params("telephone", getIntent().getStringExtra("phone_number"));
    postRequest.params("validCode", codeInput.getText().toString().trim());
    // Only the password passes through EncryptUtils before sending; the phone number and code go
    // as plain parameters.
    postRequest.params("resetPwd", EncryptUtils.encrypt(passwordInput.getText().toString().trim()));
    postRequest.execute(new StringCallback()
    {
      @Override
      public void onSuccess(String s, Call call, Response response)
      {
        handleResponse(s, call, response);
      }

      public void handleResponse(String s, Call call, Response response)
      {
        LogUtils.log("reset---" + s);
        try
        {
          JSONObject jsonObject = new JSONObject(s);
          // getString throws if flag or message is missing, and that lands in the catch, which
          // shows the data-error toast.
          if (jsonObject.getString("flag").equals("success"))
          {
            ToastUtils.showToast("密码修改成功");
            finish();
          } else {
            ToastUtils.showToast(jsonObject.getString("message"));
          }
        } catch (Exception e)
        {
          ToastUtils.showToast("数据异常");
        }

      }

      @Override
      public void onError(Call call, Response response, Exception e)
      {
        ToastUtils.showToast("网络异常");
      }
    });
  }

  private void requestCode()
  {
    PostRequest postRequest = OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getValidCode");
    postRequest.tag(this);
    postRequest.params("telephone", getIntent().getStringExtra("phone_number"));
    postRequest.params("codeType", "resetPwd");
    postRequest.execute(new StringCallback()
    {
      @Override
      public void onSuccess(String s, Call call, Response response)
      {
        handleResponse(s, call, response);
      }

      public void handleResponse(String s, Call call, Response response)
      {
        try
        {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.getString("flag").equals("success"))
          {
            ToastUtils.showToast("发送验证码成功");
            // The button stays disabled until the countdown nears its end, which blocks repeat
            // code requests meanwhile.
            codeButton.setEnabled(false);
            // 60 second countdown before the code can be requested again
            animator = ValueAnimator.ofInt(60, 0);
            // Counting from 60 to 0 over 60000 ms with a linear interpolator moves about one unit
            // per second, so the value reads as seconds left.
            animator.setDuration(60000);

            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
              @Override
              public void onAnimationUpdate(ValueAnimator animation)
              {
                int cVal = (int) animation.getAnimatedValue();
                codeButton.setText(cVal + "秒后重发");
                // Each update at 1 or 0 first writes the count and then replaces it with the
                // request label. The last frames therefore leave the button enabled and showing
                // that label.
                if (cVal <= 1)
                {
                  codeButton.setText("获取验证码");
                  codeButton.setEnabled(true);
                }
              }
            });

            animator.start();
          } else {
            ToastUtils.showToast(jsonObject.getString("message"));
          }
        } catch (Exception e)
        {
          ToastUtils.showToast("数据异常");
        }
      }

      @Override
      public void onError(Call call, Response response, Exception e)
      {
        // A failed request leaves the button enabled with no countdown started, so the user can
        // ask again at once.
        ToastUtils.showToast("网络异常");
      }
    });
  }

}
