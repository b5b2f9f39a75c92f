/*
 * First step of password recovery. It collects a phone number and checks that it is non-empty and
 * that PhoneUtils accepts it. It then starts ForgetPwdAfterActivity with the trimmed number as
 * phone_number. The close button only finishes the screen.
 */
package com.syretec.dnapp.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.PhoneUtils;
import com.syretec.dnapp.utils.ToastUtils;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener
{
  private ImageView closeButton;
  private EditText phoneInput;

  private TextView nextButton;

  @Override
  protected View inflateContentView()
  {
    return AppUtils.inflateView(R.layout.activity_forgetpwd);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @Override
  protected void initData(Bundle savedInstanceState)
  {
    AppUtils.setStatusBarColor(this, Color.parseColor("#A0A0A0"));

    closeButton = (ImageView) findViewById(R.id.iv_return);
    phoneInput = (EditText) findViewById(R.id.et_phone_number);

    nextButton = (TextView) findViewById(R.id.tv_after);

    closeButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
  }


  @Override
  protected void initConfig()
  {

  }

  @Override
  protected void onDestroy()
  {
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
      case R.id.tv_after:
        // The trimmed text is tested in order, emptiness first so that case gets its own message,
        // then format. For example, input of only spaces trims to empty and fails the first test.
        if (TextUtils.isEmpty(phoneInput.getText().toString().trim()))
        {
          ToastUtils.showToast("手机号不能为空");
          return;
        } else if (!PhoneUtils.isValidPhone(phoneInput.getText().toString().trim()))
        {
          ToastUtils.showToast("请输入正确的手机号码");
          return;
        } else {
          Intent intent = new Intent(AppUtils.getContext(), ForgetPwdAfterActivity.class);
          // The extra key phone_number must match what ForgetPwdAfterActivity reads for display
          // and for both of its requests.
          intent.putExtra("phone_number", phoneInput.getText().toString().trim());
          startActivity(intent);
          // Finishing removes this screen from the back stack, so leaving the next step skips past
          // it.
          finish();
        }
        break;
    }
  }
}
