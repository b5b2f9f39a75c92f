/*
 * Collects the user's payment PIN and, once the server accepts it, submits the withdrawal
 * described by this activity's Intent extras. When SixPwdNewView reports a finished entry, the
 * soft keyboard is hidden and validatePayPwd posts the PIN. Only a reply flagged "success" reads
 * withdrawType and calls withdraw, which posts the amount and type to postWithdrawal. The "bank"
 * branch also sends card details from the extras, and any other type sends empty name and card
 * number. Every failure path shows a toast and clears the PIN field so the user can type again. A
 * successful withdrawal finishes this activity along with TixianToCardActivity or
 * TixianToYueActivity.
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
import com.syretec.dnapp.view.SixPwdNewView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class EnterPwdActivity extends BaseActivity {

    private SixPwdNewView pwdView;
    private FrameLayout loadingLayout;
    /**
     * These four fields are filled from the Intent only after the PIN check succeeds, and withdraw
     * is the only reader.
     */
    private String                  withdrawType;
    private String                  prices;
    private String                  name;
    private String                  bankCardNumber;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_enter_pwd);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The overlay starts hidden and is shown only once a completed PIN is sent for checking.
        AppUtils.setViewVisible(loadingLayout, false);
        ((TextView)findViewById(R.id.tv_change_pwd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ChangePayPwdActivity is started without finishing this screen, so the PIN entry
                // stays on the back stack.
                startActivity(new Intent(AppUtils.getContext(), ChangePayPwdActivity.class));
            }
        });
        initPwdView();
    }



    /**
     * Sends the PIN, passed through EncryptUtils.encrypt, with the session token and user id as
     * headers. A reply flag other than "success", a null flag or an unparsable body each end with
     * a toast and an empty PIN field. Because withdraw only queues its request, the overlay is
     * hidden at the end of this callback, before the withdrawal reply arrives.
     */
    private void validatePayPwd(String payPwd) {
        LogUtils.log("postValidatePayPwd");
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postValidatePayPwd")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .params("payPwd",EncryptUtils.encrypt(payPwd))
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("postValidatePayPwd-----"+s);
                        try {
                            StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                            if (stateBean.flag.equals("success")) {
                                // A missing withdrawType extra makes withdraw throw on equals.
                                // That exception is caught just below and reported the same way as
                                // bad reply data.
                                withdrawType=getIntent().getStringExtra("withdrawType");
                                withdraw();
                            } else {
                                ToastUtils.showToast("密码错误");
                                pwdView.clearText();
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            pwdView.clearText();
                        }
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

    /**
     * Picks the request body by withdrawType. Exactly "bank" sends name, card number, bank name
     * and telephone from the extras, and any other value, including a different case, takes the
     * second branch. Both branches post to the same endpoint and treat only a "success" flag as
     * done.
     */
    private void withdraw() {
         if(withdrawType.equals("bank"))
         {
             prices = getIntent().getStringExtra("prices");
             name = getIntent().getStringExtra("name");
             String bankName=getIntent().getStringExtra("cardName");
             String telephone=getIntent().getStringExtra("telephone");
             bankCardNumber=getIntent().getStringExtra("bankCardNumber");
             OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postWithdrawal")
                     .headers("token", UserSessionStore.getToken())
                     .headers("userID", UserSessionStore.getUserId())
                     .params("prices",prices)
                     .params("withdrawType",withdrawType)
                     .params("name",name)
                     .params("bankCardNumber",bankCardNumber)
                     .params("bankName",bankName)
                     .params("telephone",telephone)
                     .tag(this)
                     .execute(new StringCallback() {
                         @Override
                         public void onSuccess(String s, Call call, Response response) {
                             LogUtils.log("getMyAvailableWithdrawal-----" + s);
                             try {
                                 StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                                 if (stateBean.flag.equals("success")) {
                                     ToastUtils.showToast("提现成功");
                                     // TixianToCardActivity is closed through AppUtils as well as
                                     // this screen, so both leave together after a bank
                                     // withdrawal.
                                     AppUtils.finishActivity(TixianToCardActivity.class);
                                     finish();

                                 } else {
                                     ToastUtils.showToast("数据异常");
                                 }
                             } catch (Exception e) {
                                 ToastUtils.showToast("数据异常");
                             }
                             AppUtils.setViewVisible(loadingLayout, false);
                             // The PIN field is cleared after every reply here, whether the
                             // withdrawal succeeded or not.
                             pwdView.clearText();
                         }

                         @Override
                         public void onError(Call call, Response response, Exception e) {
                             super.onError(call, response, e);
                             ToastUtils.showToast("网络异常");
                             pwdView.clearText();
                             AppUtils.setViewVisible(loadingLayout, false);
                         }
                     });

         } else {
             // Only the amount and type carry values here. Name and card number go as empty
             // strings, and no bank name or telephone is sent. This branch's callbacks do not
             // touch the loading overlay.
             prices = getIntent().getStringExtra("prices");
             OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postWithdrawal")
                     .headers("token", UserSessionStore.getToken())
                     .headers("userID", UserSessionStore.getUserId())
                     .params("prices",prices)
                     .params("withdrawType",withdrawType)
                     .params("name","")
                     .params("bankCardNumber","")
                     .tag(this)
                     .execute(new StringCallback() {
                         @Override
                         public void onSuccess(String s, Call call, Response response) {
                             LogUtils.log("getMyAvailableWithdrawal-----" + s);
                             try {
                                 StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                                 if (stateBean.flag.equals("success")) {
                                     ToastUtils.showToast("提现成功");
                                     // TixianToYueActivity is closed together with this screen for
                                     // non-bank withdrawals.
                                     AppUtils.finishActivity(TixianToYueActivity.class);
                                     finish();

                                 } else {
                                     ToastUtils.showToast("数据异常");
                                 }
                             } catch (Exception e) {
                                 ToastUtils.showToast("数据异常");
                             }
                             pwdView.clearText();
                         }

                         @Override
                         public void onError(Call call, Response response, Exception e) {
                             super.onError(call, response, e);
                             ToastUtils.showToast("网络异常");
                             pwdView.clearText();
                         }
                     });
         }
    }

    @Override
    protected void initConfig() {

    }

    /**
     * Looks up the PIN view and hooks its finish callback. The callback hides the soft keyboard
     * using the view's window token, then starts the server check with the entered string.
     */
    private void initPwdView() {
        pwdView = (SixPwdNewView) findViewById(R.id.six_pwds);
        pwdView.initStyle(R.drawable.border_black_white, 6, 1f, R.color.color_333333, R.color.color_333333, 30);
        pwdView.setOnTextFinishListener(new SixPwdNewView.OnTextFinishListener() {
            @Override
            public void onFinish(String str) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pwdView.getWindowToken(),0);
                validatePayPwd(str);
            }
        });
    }
}
