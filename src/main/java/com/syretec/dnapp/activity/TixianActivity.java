/*
 * Shows the user's withdrawable amount and routes them to withdraw to a bank card, transfer to
 * balance, or open income and withdrawal records. Each time the screen resumes,
 * loadAvailableWithdrawal posts to the server, keeps the amount and the server's current day in
 * fields, and saves the pay-password flag, bank-card flag and card details in UserSessionStore.
 * The button handlers read those fields and flags, so their checks reflect the last completed
 * load. Until a load succeeds, the amount stays 0 and the day stays "1", which blocks withdrawal.
 */
package com.syretec.dnapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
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
import com.syretec.dnapp.view.ActionSheetDialog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Note:提现页面
 */
public class TixianActivity extends BaseActivity {
    private TextView priceText;
    private TextView withdrawButton;
    private TextView transferToYueButton;
    private TextView orderListButton;
    private FrameLayout loadingLayout;

    /**
     * Day of month reported by the server. It starts at "1", so the withdraw button refuses until
     * a successful load replaces it, and withdrawal goes ahead only when it equals "10".
     */
    private String currentDay = "1";
    /**
     * Amount from the last successful load. Both the withdraw and transfer buttons stop with a
     * toast while it is exactly 0. Failed loads leave the previous value in place.
     */
    private double availableMoney = 0;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_my_tixian);
    }

    @Override
    protected void initConfig() {

    }

    /**
     * Finds the views and wires the three buttons but fetches nothing; the fetch happens in
     * onResume.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        priceText = (TextView) findViewById(R.id.tv_price);
        withdrawButton = (TextView) findViewById(R.id.tv_tixian);
        transferToYueButton = (TextView) findViewById(R.id.tv_tixian_to_yue);
        orderListButton = (TextView) findViewById(R.id.tv_order_list);

        // Checks run in order: non-zero amount, day equals "10", pay password set, then bank card
        // bound. Only when all pass does it open TixianToCardActivity. Flags are compared with the
        // string "true", so the empty strings saved after a failed load count as not set.
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (availableMoney == 0) {
                    ToastUtils.showToast("您的可提现金额为0");
                    return;
                }

                if (!currentDay.equals("10")) {
                    ToastUtils.showToast("提现时间为每个自然月的10号");
                    return;
                }

                if (UserSessionStore.getPayPwdFlag().equals("true")) {
                    if (UserSessionStore.getBankCardFlag().equals("true")) {
                        Intent intent = new Intent(TixianActivity.this, TixianToCardActivity.class);
                        startActivity(intent);
                    } else {
                        // Password set but no card: the positive button opens ChooseCardActivity
                        // with type "add", and the negative button only cancels the dialog.
                        final AlertDialog dialog = new AlertDialog.Builder(TixianActivity.this).create();
                        dialog.setMessage("使用提现功能需添加一张支持提现的储蓄卡？");
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.cancel();
                            }
                        });
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "添加储蓄卡", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(TixianActivity.this, ChooseCardActivity.class);
                                intent.putExtra("type", "add");
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // No pay password: the positive button opens SetPwdActivity with type "bank",
                    // so the password step comes before any card step. The bank-card flag is not
                    // consulted on this branch.
                    final AlertDialog dialog = new AlertDialog.Builder(TixianActivity.this).create();
                    dialog.setMessage("使用提现功能需添加一张支持提现的储蓄卡？");
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.cancel();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "添加储蓄卡", new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(TixianActivity.this, SetPwdActivity.class);
                            intent.putExtra("type", "bank");
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Transfer to balance skips the day and bank-card checks. It needs a non-zero amount, then
        // the pay-password flag chooses between TixianToYueActivity and SetPwdActivity with type
        // "yue".
        transferToYueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (availableMoney == 0) {
                    ToastUtils.showToast("您的可提现金额为0");
                    return;
                }

                if (UserSessionStore.getPayPwdFlag().equals("true")) {
                    Intent intent = new Intent(TixianActivity.this, TixianToYueActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(TixianActivity.this, SetPwdActivity.class);
                    intent.putExtra("type", "yue");
                    startActivity(intent);
                }

            }
        });

        // Opens a cancelable action sheet with two items: income details (ShouruListActivity) and
        // withdrawal records (TixianListActivity).
        orderListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActionSheetDialog(TixianActivity.this).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("收入明细", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent(TixianActivity.this, ShouruListActivity.class);
                                        startActivity(intent);
                                    }
                                })
                        .addSheetItem("提现记录", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent(TixianActivity.this, TixianListActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();
            }
        });
    }

    /**
     * Shows the overlay, then posts with token and userID headers taken from UserSessionStore;
     * every callback path hides the overlay again. A "success" flag updates the price text, both
     * fields and the stored bank info. A non-success flag, a parse exception or a network error
     * instead overwrites the stored bank info with empty strings, so the buttons then treat the
     * password and card as missing.
     */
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
                            TixianInfoBean data = JsonUtils.fromJson(s, TixianInfoBean.class);
                            if (data.flag.equals("success")) {
                                // The text is rounded through AppUtils.round2, while
                                // availableMoney keeps the unrounded value used by the zero
                                // checks.
                                priceText.setText("¥" + AppUtils.round2(data.prices));

                                availableMoney = data.prices;
                                currentDay = data.currentDay;

                                // The click handlers here and TixianToCardActivity read these
                                // saved flags and card details later.
                                UserSessionStore.saveBankInfo(data.ifPayPwd, data.ifBankCard, data.name, data.bankCard, data.bankName,
                                        data.telephone);

                            } else {
                                // Shows zero in the text but leaves availableMoney and currentDay
                                // at their previous values.
                                priceText.setText("¥0");

                                ToastUtils.showToast("数据异常");

                                UserSessionStore.saveBankInfo("", "", "", "", "", "");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            UserSessionStore.saveBankInfo("", "", "", "", "", "");
                        }

                        // Placed after the try/catch so the overlay hides on the success,
                        // non-success and exception paths alike.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                        ToastUtils.showToast("网络异常");

                        AppUtils.setViewVisible(loadingLayout, false);

                        UserSessionStore.saveBankInfo("", "", "", "", "", "");
                    }
                });
    }

    /**
     * Reloading on every resume refreshes the amount and flags after the user returns from the
     * password, card or withdrawal screens, before the next click.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadAvailableWithdrawal();
    }
}
