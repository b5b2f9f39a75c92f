/*
 * Shows how much the user can withdraw and lets them enter an amount, then passes that amount to
 * the password screen as a balance withdrawal. Both initData and onResume call
 * loadAvailableBalance, which fetches the withdrawable amount, shows it and stores a whole-unit
 * copy in availableBalance. The "all" button and the text watcher both read that field, to fill
 * the amount field and to cap it. A successful response also saves the user's bank and contact
 * details into UserSessionStore.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.TixianInfoBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class TixianToYueActivity extends BaseActivity {

    private View withdrawRecordButton;
    private EditText amountEdit;
    private TextView balanceText;
    private TextView withdrawAllButton;
    private View submitButton;
    private FrameLayout loadingView;
    private TixianInfoBean withdrawInfo;

    /**
     * Whole-unit cap for the amount field. It stays 0 until the first response arrives, so before
     * then "all" fills in "0" and any positive entry is reset to "0".
     */
    private double availableBalance = 0;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_tixian_to_yue);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingView = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingView, true);

        withdrawRecordButton = findViewById(R.id.tv_tixian_list);
        amountEdit = (EditText) findViewById(R.id.et_prize);
        balanceText = (TextView) findViewById(R.id.tv_tixian_yu_e);
        withdrawAllButton = (TextView) findViewById(R.id.tv_tixian_all);
        submitButton = findViewById(R.id.tv_tixian);

        withdrawRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(TixianToYueActivity.this,TixianListActivity.class);
                startActivity(intent);
            }
        });

        withdrawAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the field with the integer cap, so a cap of 50 gives "50" rather than
                // "50.0".
                amountEdit.setText("" + (int) availableBalance);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check runs first so parseDouble is never given an empty string. An
                // amount that parses to zero matches neither branch and is ignored with no
                // message.
                if (TextUtils.isEmpty(amountEdit.getText().toString().trim())) {
                    ToastUtils.showToast("请填写提现金额");
                } else if (Double.parseDouble(amountEdit.getText().toString().trim())!=0) {
                    Intent intent = new Intent(TixianToYueActivity.this, EnterPwdActivity.class);
                    // The amount goes on as the trimmed text the user typed, not as a parsed
                    // number.
                    intent.putExtra("prices", amountEdit.getText().toString().trim());
                    intent.putExtra("withdrawType","balance");
                    startActivity(intent);
                }
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed slice. An empty field returns
                // early, so the user can clear the field and start over.
                final String input = amountEdit.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    return;
                }
                final double amount = Double.parseDouble(input);
                // Cap the entered amount at the available balance
                if (amount > availableBalance) {
                    // Calling setText here fires this watcher again; on that second pass the value
                    // equals the cap, so it stops. Example: with a cap of 50, typing "500" turns
                    // the field back into "50".
                    amountEdit.setText("" + (int) availableBalance);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loadAvailableBalance();
    }

    @Override
    protected void initConfig() {

    }

    /**
     * Shows the loader, then posts with the session token and user id as headers. The request is
     * tagged with this activity.
     */
    private void loadAvailableBalance() {
        AppUtils.setViewVisible(loadingView, true);
        OkGo.post(AppConstants.BASE_URL+"/2/xddDN/getMyAvailableWithdrawal")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getMyAvailableWithdrawal-----"+s);
                        try {
                            withdrawInfo = JsonUtils.fromJson(s, TixianInfoBean.class);
                            // Only a "success" flag updates the bank details, text and cap. If
                            // parsing throws, the toast is shown and the previous text and cap are
                            // kept.
                            if (withdrawInfo.flag.equals("success")) {
                                UserSessionStore.saveBankInfo(withdrawInfo.ifPayPwd,
                                        withdrawInfo.ifBankCard, withdrawInfo.name,
                                        withdrawInfo.bankCard, withdrawInfo.bankName,
                                        withdrawInfo.telephone);
                                balanceText.setText("可提现金额￥" + withdrawInfo.prices);
                                // The label shows the raw amount while the cap is truncated: for
                                // prices 88.6 the label reads ￥88.6 but at most 88 can be entered.
                                availableBalance = (int)withdrawInfo.prices;
                            } else {
                                balanceText.setText("可提现金额￥0");
                                availableBalance = 0;
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Runs after success, failure and parse errors alike, so the loader is
                        // always hidden once a response arrives.
                        AppUtils.setViewVisible(loadingView, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingView, false);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the amount again each time the screen comes back to the foreground, for example
        // after returning from the password screen.
        loadAvailableBalance();
    }
}
