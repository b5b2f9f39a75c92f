/*
 * Lets the user pick or type a top-up amount, confirm it in a bottom pay dialog, and pay through
 * WeChat. The buy button passes the typed amount to showPayDialog, and the dialog's pay button
 * calls startWxPay. startWxPay asks the server for signed pay parameters and hands them to the
 * WeChat SDK. It also stores the order's nonce and trade number in preferences and sets
 * payRequested, so the next onResume calls queryPayOrder to send those values back and toast the
 * outcome. selectedAmount records the last preset tapped, so typing a different number clears the
 * preset highlight.
 */
package com.syretec.dnapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.WXBean;
import com.syretec.dnapp.bean.WXCheckBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ButtomDialogView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;
import okhttp3.Response;

public class RechargeActivity extends BaseActivity {
    /**
     * Each preset listener draws its own button selected (white text, filled background) and the
     * other three unselected (yellow text, white background).
     */
    private TextView amount100View, amount200View, amount500View, amount1000View;
    private TextView buyView;
    private EditText prizeInput;
    /**
     * Amount of the last preset tapped; it is 0 until one is tapped, and typing never changes it.
     * The text watcher compares the typed number with it to decide whether to clear the preset
     * highlight.
     */
    private int selectedAmount;
    private TextView prizeView;
    /**
     * Holds the dialog from the latest showPayDialog call, since each call replaces it; both the
     * pay button and the exit confirmation dismiss whatever it holds at that moment.
     */
    private ButtomDialogView payDialog;
    private TextView payButton;
    /** Set when a pay request went to WeChat; the order is queried when the user comes back. */
    private boolean payRequested;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_recharge);
    }

    @Override
    protected void initConfig() {
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        amount100View = findViewById(R.id.tv_100);
        amount200View = findViewById(R.id.tv_200);
        amount500View = findViewById(R.id.tv_500);
        amount1000View = findViewById(R.id.tv_1000);

        prizeView = findViewById(R.id.tv_prize);
        buyView = findViewById(R.id.tv_buy);
        prizeInput = findViewById(R.id.et_prize);
        // Set before the watcher is attached below, so this first value does not run onTextChanged
        // and prizeView keeps its layout text until the field next changes.
        prizeInput.setText("100");
        // Puts the cursor after the last digit so further typing appends.
        prizeInput.setSelection(prizeInput.getText().length());
        amount100View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The watcher fires inside setText, sees 100 equal to selectedAmount, leaves the
                // highlight alone and sets prizeView to ¥100; the lines after then draw this
                // button selected and the rest unselected.
                selectedAmount = 100;
                prizeInput.setText("100");
                prizeInput.setSelection(prizeInput.getText().length());
                amount100View.setTextColor(Color.parseColor("#ffffff"));
                amount200View.setTextColor(Color.parseColor("#FFC72F"));
                amount500View.setTextColor(Color.parseColor("#FFC72F"));
                amount1000View.setTextColor(Color.parseColor("#FFC72F"));
                amount100View.setBackgroundResource(R.drawable.border_yellow_all_12dp);
                amount200View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount500View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount1000View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
            }
        });
        // Same steps as the 100 button, with 200 in place of 100; the 500 and 1000 buttons below
        // follow the same pattern.
        amount200View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAmount = 200;
                prizeInput.setText("200");
                prizeInput.setSelection(prizeInput.getText().length());
                amount200View.setTextColor(Color.parseColor("#ffffff"));
                amount100View.setTextColor(Color.parseColor("#FFC72F"));
                amount500View.setTextColor(Color.parseColor("#FFC72F"));
                amount1000View.setTextColor(Color.parseColor("#FFC72F"));
                amount200View.setBackgroundResource(R.drawable.border_yellow_all_12dp);
                amount100View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount500View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount1000View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
            }
        });
        amount500View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAmount = 500;
                prizeInput.setText("500");
                prizeInput.setSelection(prizeInput.getText().length());
                amount500View.setTextColor(Color.parseColor("#ffffff"));
                amount200View.setTextColor(Color.parseColor("#FFC72F"));
                amount100View.setTextColor(Color.parseColor("#FFC72F"));
                amount1000View.setTextColor(Color.parseColor("#FFC72F"));
                amount500View.setBackgroundResource(R.drawable.border_yellow_all_12dp);
                amount200View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount100View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount1000View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
            }
        });
        amount1000View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAmount = 1000;
                prizeInput.setText("1000");
                prizeInput.setSelection(prizeInput.getText().length());
                amount1000View.setTextColor(Color.parseColor("#ffffff"));
                amount200View.setTextColor(Color.parseColor("#FFC72F"));
                amount500View.setTextColor(Color.parseColor("#FFC72F"));
                amount100View.setTextColor(Color.parseColor("#FFC72F"));
                amount1000View.setBackgroundResource(R.drawable.border_yellow_all_12dp);
                amount200View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount500View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                amount100View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
            }
        });
        prizeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 在内容变化前的回调
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 在内容变化中的回调
                String newText = prizeInput.getText().toString().trim();
                // An emptied field is refilled with 1, so the amount never stays blank. That
                // setText re-enters this watcher with "1" before the return, and the label ends as
                // ¥1.
                if (TextUtils.isEmpty(newText)) {
                    prizeInput.setText("1");
                    prizeView.setText("¥1");
                    return;
                }
                // Relies on the field holding only digits; its maxLength of 9 keeps parseInt within
                // the int range.
                int num = Integer.parseInt(newText);
                // Any value other than the last preset clears all four highlights. For example,
                // after tapping 500, typing 5000 gives num 5000 and every button turns unselected;
                // retyping 500 leaves them unselected, because nothing here redraws one.
                if (num != selectedAmount) {
                    amount200View.setTextColor(Color.parseColor("#FFC72F"));
                    amount100View.setTextColor(Color.parseColor("#FFC72F"));
                    amount500View.setTextColor(Color.parseColor("#FFC72F"));
                    amount1000View.setTextColor(Color.parseColor("#FFC72F"));
                    amount200View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                    amount100View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                    amount500View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                    amount1000View.setBackgroundResource(R.drawable.border_yellow_white_12dp);
                }
                // The label shows the trimmed text itself rather than num.
                prizeView.setText("¥" + newText);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 在内容变化后的回调
            }
        });
        buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The watcher keeps the field non-empty by refilling it with 1 when cleared, so
                // this parse gets digits. The int goes to the dialog as both the amount shown and
                // the amount paid.
                int price = Integer.parseInt(prizeInput.getText().toString().trim());
                showPayDialog(price);

            }
        });
    }

    /**
     * Requests WeChat pay parameters for the amount and, on a success flag, sends them to the
     * WeChat app. The result of paying is learned only later, through onResume and queryPayOrder.
     */
    private void startWxPay(final double prize) {
        // The headers carry the stored user id and token, and tag(this) files the request under
        // this activity so it can be cancelled by that tag. The amount is the dialog's int widened
        // to double, e.g. 200 becomes 200.0.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/wxPay")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("goodsID", "")
                .params("subject", "微信充值")
                .params("body", "微信充值：")
                .params("amount", prize)
                .params("payType", "topUp")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("wx---" + s);
                        try {
                            WXBean wxBean = JsonUtils.fromJson(s, WXBean.class);
                            // A parse failure or a missing flag or result throws into the catch
                            // below and shows the data-error toast; a flag other than success
                            // shows the request-failed toast.
                            if (wxBean.flag.equals("success")) {
                                IWXAPI api;
                                api = WXAPIFactory.createWXAPI(RechargeActivity.this, "YOUR_WECHAT_APP_ID");
                                String nonceStr = wxBean.result.nonce_str;
                                String outTradeNo = wxBean.result.outTradeId;
                                // queryPayOrder reads these two keys back to identify the order
                                // when it asks the server for the order's state.
                                PreferenceHelper.putString("nonce_str", nonceStr);
                                PreferenceHelper.putString("out_trade_no", outTradeNo);
                                PayReq request = new PayReq();
                                request.appId = wxBean.result.appId;
                                request.partnerId = wxBean.result.partnerId;
                                request.prepayId = wxBean.result.prepayId;
                                request.packageValue = wxBean.result.package_value;
                                request.nonceStr = wxBean.result.nonce_str;
                                // time_stamp is turned into a string by concatenation because
                                // PayReq.timeStamp is a String.
                                request.timeStamp = wxBean.result.time_stamp + "";
                                request.sign = wxBean.result.sign;
                                api.sendReq(request);
                                // Set only after sendReq, so onResume queries an order only when a
                                // request actually went out; a failed flag or parse never sets it.
                                payRequested = true;
                            } else {
                                ToastUtils.showToast("请求失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network failure only shows a toast; payRequested stays unset, so no
                        // order query follows.
                        ToastUtils.showToast("网络异常");

                    }
                });
    }

    /**
     * Builds a fresh pay dialog for the amount. The exit icon asks for confirmation before
     * dismissing it, and the pay button starts the WeChat request.
     */
    private void showPayDialog(final int amount) {
        View payView = View.inflate(AppUtils.getContext(), R.layout.dialog_pay, null);
        payView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the confirmation prompt, the negative button only closes the prompt, while
                // the positive one closes the pay dialog without paying.
                AlertDialog alertDialog = new AlertDialog.Builder(RechargeActivity.this).create();
                alertDialog.setMessage("确认退出此次操作？");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                payDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
        TextView infoTextView = payView.findViewById(R.id.tv_info);
        TextView priceTextView = payView.findViewById(R.id.tv_prize);
        TextView payTypeTextView = payView.findViewById(R.id.tv_yu_e);
        priceTextView.setText("¥" + amount);
        infoTextView.setText("充值");
        payTypeTextView.setText("微信支付");
        payButton = payView.findViewById(R.id.tv_pay);
        payButton.setClickable(true);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so that a second tap before the dialog closes cannot start a
                // second request.
                payButton.setClickable(false);
                // execute only enqueues the request, so the dialog is dismissed right away, before
                // the server answers.
                startWxPay(amount);
                payDialog.dismiss();
            }
        });
        payDialog = new ButtomDialogView(this, payView, false, false);
        payDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before querying so that later resumes, such as after switching apps, do not
        // query the same order again.
        if (payRequested) {
            payRequested = false;
            queryPayOrder();
        }
    }

    /**
     * Asks the server for the state of the order that startWxPay saved, and shows the result as a
     * toast.
     */
    private void queryPayOrder() {
        OkGo.post(AppConstants.BASE_URL + "/wxPay/queryOrder")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("nonce_str", PreferenceHelper.getString("nonce_str"))
                .params("out_trade_no", PreferenceHelper.getString("out_trade_no"))
                .execute(new StringCallback() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("wx---result----notify----" + s);
                        try {
                            WXCheckBean bean = JsonUtils.fromJson(s, WXCheckBean.class);
                            // When flag is not success, nothing is shown; otherwise return_code
                            // decides between the success and failure toasts. A parse error or a
                            // null field lands in the catch.
                            if (bean.flag.equals("success")) {
                                if (bean.return_code.equals("SUCCESS")) {
                                    ToastUtils.showToast("支付成功");
                                } else {
                                    ToastUtils.showToast("支付失败");

                                }
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("支付异常");
                        }
                    }

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        LogUtils.log("支付异常");
                        ToastUtils.showToast("支付异常");
                    }
                });
    }
}
