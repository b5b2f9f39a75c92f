/*
 * Lets the user enter an amount to withdraw to their bound bank card and passes it to
 * EnterPwdActivity with the card details. On each resume, loadAvailableWithdrawal fetches the
 * available amount, saves the card details to UserSessionStore and sets maxPrice to the integer
 * part of that amount. The text watcher and the withdraw-all button cap the input at maxPrice. The
 * submit handler requires at least 50, then reads the card details back from UserSessionStore.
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

/**
 * Note:提现至银行卡页面
 */
public class TixianToCardActivity extends BaseActivity {
    private View recordsEntry;
    private View cardNumLayout;
    private TextView cardNumText;
    private EditText prizeInput;
    private TextView balanceText;
    private TextView withdrawAllButton;
    private View submitButton;
    private FrameLayout loadingLayout;

    /**
     * Upper bound for the input, set to the integer part of the server amount. It stays 0 until a
     * load succeeds, so before that any typed amount, for example "5", is replaced with "0".
     */
    private double maxPrice = 0;

    /**
     * Assigned before the flag check, so it holds the last parsed response even when that response
     * is non-success.
     */
    private TixianInfoBean info;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_tixian_to_card);
    }

    @Override
    protected void initConfig() {
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // Shown here and shown again by loadAvailableWithdrawal when onResume runs.
        AppUtils.setViewVisible(loadingLayout, true);

        recordsEntry = findViewById(R.id.tv_tixian_list);
        cardNumLayout = findViewById(R.id.ll_card_num);
        cardNumText = (TextView) findViewById(R.id.tv_card_num);
        prizeInput = (EditText) findViewById(R.id.et_prize);
        balanceText = (TextView) findViewById(R.id.tv_yu_e);
        withdrawAllButton = (TextView) findViewById(R.id.tv_tixian_all);
        submitButton = findViewById(R.id.tv_tixian);

        recordsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TixianToCardActivity.this, TixianListActivity.class);
                startActivity(intent);
            }
        });

        withdrawAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills in the integer part only, e.g. maxPrice 123.0 gives "123".
                prizeInput.setText(((int) maxPrice) + "");
            }
        });

        // Checks run in order: non-empty trimmed text, then non-zero (which returns without a
        // message), then at least 50. For example, "30" shows the minimum-amount toast and "80"
        // proceeds. The amount is passed on as the trimmed string, not as a parsed number.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (TextUtils.isEmpty(prizeInput.getText().toString().trim())) {
                    ToastUtils.showToast("请填写提现金额");
                    return;
                }

                if (Double.parseDouble(prizeInput.getText().toString().trim()) == 0) {
                    return;
                }

                if (Double.parseDouble(prizeInput.getText().toString().trim()) < 50) {
                    ToastUtils.showToast("提现到银行卡的最低提现金额为50元");
                    return;
                }

                // The holder name, card number, bank name and telephone come from
                // UserSessionStore, so they are whatever the last load saved.
                Intent intent = new Intent(TixianToCardActivity.this, EnterPwdActivity.class);
                intent.putExtra("prices", prizeInput.getText().toString().trim());
                intent.putExtra("withdrawType", "bank");
                intent.putExtra("name", UserSessionStore.getBankUsername());
                intent.putExtra("bankCardNumber", UserSessionStore.getBankCard());
                intent.putExtra("cardName", UserSessionStore.getBankName());
                intent.putExtra("telephone", UserSessionStore.getBankTelephone());
                startActivity(intent);
            }
        });

        // Opens ChooseCardActivity in "edit" mode, prefilled from UserSessionStore. The reload in
        // onResume afterwards refreshes the card row.
        cardNumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TixianToCardActivity.this, ChooseCardActivity.class);
                intent.putExtra("type", "edit");
                intent.putExtra("name", UserSessionStore.getBankUsername());
                intent.putExtra("card", UserSessionStore.getBankCard());
                intent.putExtra("cardName", UserSessionStore.getBankName());
                intent.putExtra("telephone", UserSessionStore.getBankTelephone());
                startActivity(intent);
            }
        });

        prizeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs on every edit. If the typed value exceeds maxPrice, the text is replaced with
            // the integer maxPrice. That setText fires this listener again, but the new value
            // equals maxPrice, so it goes no further. For example, with maxPrice 120, typing 150
            // becomes 120.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String content = prizeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    if (Double.parseDouble(content) > maxPrice) {
                        prizeInput.setText(((int) maxPrice) + "");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void loadAvailableWithdrawal() {
        AppUtils.setViewVisible(loadingLayout, true);

        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getMyAvailableWithdrawal")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("getMyAvailableWithdrawal-----" + s);
                        try {
                            info = JsonUtils.fromJson(s, TixianInfoBean.class);
                            if (info.flag.equals("success")) {
                                UserSessionStore.saveBankInfo(info.ifPayPwd, info.ifBankCard, info.name, info.bankCard, info.bankName,
                                        info.telephone);

                                // Shows the bank name plus only the last four characters of the
                                // card number when the number is longer than four characters;
                                // shorter numbers are shown whole.
                                if (info.bankCard.length() > 4) {
                                    cardNumText.setText("(" + UserSessionStore.getBankName() + ")    "
                                            + info.bankCard.substring(info.bankCard.length() - 4, info.bankCard.length()));
                                } else {
                                    cardNumText.setText("(" + UserSessionStore.getBankName() + ")    "
                                            + info.bankCard);
                                }

                                balanceText.setText("可提现金额￥" + info.prices);
                                // Truncated, so 123.75 gives maxPrice 123 while the balance text
                                // still shows 123.75.
                                maxPrice = (int) info.prices;
                            } else {
                                balanceText.setText("可提现金额￥0");
                                maxPrice = 0;
                                ToastUtils.showToast("数据异常");

                                UserSessionStore.saveBankInfo("", "", "", "", "", "");
                            }
                        } catch (Exception e) {
                            // After an exception, the displayed balance and maxPrice keep their
                            // previous values, but the stored bank info is cleared.
                            ToastUtils.showToast("数据异常");

                            UserSessionStore.saveBankInfo("", "", "", "", "", "");
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                        ToastUtils.showToast("网络异常");

                        AppUtils.setViewVisible(loadingLayout, false);

                        // A network error also clears the stored bank info, so the card extras
                        // passed on submit become empty strings until a later load succeeds.
                        UserSessionStore.saveBankInfo("", "", "", "", "", "");
                    }
                });
    }

    /**
     * Reloading on each resume refreshes maxPrice and the card row after the user returns from the
     * card or password screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadAvailableWithdrawal();
    }
}
