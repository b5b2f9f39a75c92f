/*
 * Lets a user buy one course, shown from the VideoDetailsBean passed in the launching intent under
 * "course_info", paying either through WeChat or from the in-app wallet. initData binds the views,
 * fills them through loadCourseInfo and wires the pay-method toggles, and the buy button then
 * branches on whether the WeChat check icon is enabled. The wallet path fetches the balance and
 * shows a confirmation sheet if the balance covers price. It then chains two POSTs, order creation
 * and then payment, before finishing and posting a RefreshEvent. The WeChat path shows the same
 * sheet layout, then requests server-signed payment parameters and hands a PayReq to the WeChat
 * SDK. price and originalPrice are set once in loadCourseInfo and read by every later request.
 */
package com.syretec.dnapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.VideoDetailsBean;
import com.syretec.dnapp.bean.WXBean;
import com.syretec.dnapp.bean.WalletBean;
import com.syretec.dnapp.event.RefreshEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 备注：购买课程
 */
public class BuyCourseActivity extends BaseActivity {

    /**
     * Read from the intent in loadCourseInfo; both payment requests take goodsID, title and
     * teacher name from it, so it must be set before any click can fire.
     */
    private VideoDetailsBean videoDetails;  //课程信息
    private TextView nameView;  //名称
    private TextView teacherName;  //老师名称
    private ImageView courseImage;   //图片
    private TextView collectCountView;//收藏
    private TextView showCountView; //浏览量
    private TextView buyCountView;  //购买人数
    /**
     * priceView and pricesView both receive the same text, "¥" followed by price.
     */
    private TextView priceView;  //价格
    private TextView pricesView;  //价格
    private CircularImage teacherHeader;//老师头像
    private TextView buyButton;  // 购买
    private LinearLayout wxPayLayout; //微信支付
    private LinearLayout balancePayLayout; //余额支付
    /**
     * Used only by the WeChat sheet and reassigned each time showWxPayDialog builds a new one.
     */
    private TextView payButton;
    /**
     * The enabled flag of these two icons is the only record of the chosen payment method; every
     * handler in setPayMethodListeners enables exactly one of them and disables the other.
     */
    private ImageView wxCheck, balanceCheck;
    /**
     * Holds the most recently built WeChat sheet; its cancel and pay handlers read this field when
     * clicked, not when created, while the wallet sheet uses a local variable of its own.
     */
    private ButtomDialogView payDialog;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_buy_course);
    }

    /**
     * Nothing is prepared here; all setup happens in initData.
     */
    @Override
    protected void initConfig() {
    }

    /**
     * The annotation marks initData as needing Lollipop or later for lint; it adds no runtime
     * version check.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        nameView = (TextView) findViewById(R.id.tv_name);
        teacherHeader = (CircularImage) findViewById(R.id.iv_teacher_header);
        teacherName = (TextView) findViewById(R.id.tv_teacher_name);
        collectCountView = (TextView) findViewById(R.id.tv_collect_count);
        showCountView = (TextView) findViewById(R.id.tv_show_count);
        buyCountView = (TextView) findViewById(R.id.tv_buy_count);
        priceView = (TextView) findViewById(R.id.tv_prize);
        pricesView = (TextView) findViewById(R.id.tv_prizes);
        buyButton = (TextView) findViewById(R.id.tv_buy);
        courseImage = (ImageView) findViewById(R.id.iv_img);
        wxCheck = (ImageView) findViewById(R.id.iv_wx_check);
        balanceCheck = (ImageView) findViewById(R.id.iv_yu_e_check);
        wxPayLayout = (LinearLayout) findViewById(R.id.ll_wx_pay);
        balancePayLayout = (LinearLayout) findViewById(R.id.ll_yu_e_pay);
        // Order matters: the views must be bound before loadCourseInfo writes into them, and the
        // listeners read the same fields.
        loadCourseInfo();
        setPayMethodListeners();
    }

    private void setPayMethodListeners(){
        // WeChat is the selected method when the screen opens.
        wxCheck.setEnabled(true);
        balanceCheck.setEnabled(false);

        // The row layouts, not the check icons, receive the taps that switch the method.
        wxPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxCheck.setEnabled(true);
                balanceCheck.setEnabled(false);
            }
        });
        balancePayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxCheck.setEnabled(false);
                balanceCheck.setEnabled(true);
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after a tap on the wallet row, wxCheck is disabled, so this goes to
                // checkBalanceAndPay, which queries the balance before any sheet appears; the
                // WeChat sheet instead opens at once with no server call.
                if (wxCheck.isEnabled()) {
                    //使用微信支付
                    showWxPayDialog();
                } else {
                    //使用余额支付
                    checkBalanceAndPay();
                }
            }
        });
    }

    private void loadCourseInfo() {
        // Requires the "course_info" extra with a non-null videoDetile; otherwise the dereferences
        // below throw and initData fails.
        videoDetails = (VideoDetailsBean) getIntent().getSerializableExtra("course_info");
        // price is whatever AppUtils.round2 returns for videoPrice, while originalPrice comes from
        // videoDetile.price; both are sent with each payment request, but only price is displayed
        // and compared with the balance.
        price = AppUtils.round2(videoDetails.videoPrice);
        originalPrice = videoDetails.videoDetile.price;
        nameView.setText(videoDetails.videoDetile.title);
        Glide.with(AppUtils.getContext()).load(videoDetails.videoDetile.imageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(courseImage);
        // Appending "" turns the count into text, so if the count is an int, setText takes it as a
        // string instead of resolving it as a resource id.
        collectCountView.setText(videoDetails.videoDetile.collectionNum + "");
        buyCountView.setText(videoDetails.videoDetile.peopleBuy + "人已购买");
        showCountView.setText(videoDetails.videoDetile.browseNum + "");
        priceView.setText("¥" + price);
        pricesView.setText("¥" + price);
        // The teacher avatar and name are filled only when userInfo is present; otherwise those
        // views keep their layout contents.
        if (videoDetails.videoDetile.userInfo != null) {
            Glide.with(AppUtils.getContext()).load(videoDetails.videoDetile.userInfo.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(teacherHeader);
            teacherName.setText("老师：" + videoDetails.videoDetile.userInfo.name);
        }
    }

    /**
     * Amount charged and shown; written only in loadCourseInfo.
     */
    private double price;

    /**
     * 使用余额支付
     */
    private void requestBalancePay() {
        // Step one of the wallet payment creates an order with payType "topUpBuy"; step two starts
        // only after the server answers with flag "success", so no payment is attempted for an
        // order the server rejected.
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/walletPayOrder")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("goodsID", videoDetails.videoDetile._id)
                .params("subject", videoDetails.videoDetile.title)
                .params("body", "购买·" + videoDetails.videoDetile.userInfo.name + "·的视频：《" + videoDetails.videoDetile.title + "》")
                .params("amount", price)
                .params("originalPrice", originalPrice)
                .params("payType", "topUpBuy")
                .params("goodsType", "video")
                .execute(new StringCallback() {
                    @Override
                    public void onError(okhttp3.Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                    }

                    @Override
                    public void onSuccess(String s, okhttp3.Call call, Response response) {
                        LogUtils.log("walletPayOrder---" + s);
                        // A parse failure or a null flag throws inside this try and ends in the
                        // "数据异常" toast instead of crashing the callback.
                        try {
                            StateBean bean = JsonUtils.fromJson(s, StateBean.class);
                            // On success, the order response body s is posted back unchanged as
                            // the JSON body of walletPay, so what the server returned for the
                            // order is what identifies it in step two.
                            if (bean.flag.equals("success")) {
                                //订单提交成功
                                OkGo.post(AppConstants.BASE_URL + "/2/xddDN/walletPay")
                                        .headers("userID", UserSessionStore.getUserId())
                                        .headers("token", UserSessionStore.getToken())
                                        .tag(this)
                                        .upJson(s)
                                        .execute(new StringCallback() {
                                            @Override
                                            public void onError(okhttp3.Call call, Response response, Exception e) {
                                                ToastUtils.showToast("网络异常");
                                            }

                                            @Override
                                            public void onSuccess(String s, okhttp3.Call call, Response response) {
                                                LogUtils.log("walletPay---" + s);
                                                try {
                                                    StateBean bean = JsonUtils.fromJson(s, StateBean.class);
                                                    if (bean.flag.equals("success")) {
                                                        //订单提交成功
                                                        ToastUtils.showToast("课程购买成功");
                                                        // finish() only schedules the activity's end, so the
                                                        // RefreshEvent on the next line is still posted, and
                                                        // only after both steps reported success.
                                                        finish();
                                                        EventBus.getDefault().post(new RefreshEvent());
                                                    } else {
                                                        ToastUtils.showToast("请求失败");
                                                    }
                                                } catch (Exception e) {
                                                    ToastUtils.showToast("数据异常");
                                                }
                                            }
                                        });
                            } else {
                                ToastUtils.showToast("请求失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }
                });
    }

    /**
     * 微信支付
     */
    private void requestWxPay() {
        // A GET, so OkGo sends these params in the query string; payType is "buy" here versus
        // "topUpBuy" on the wallet path.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/wxPay")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("goodsID", videoDetails.videoDetile._id)
                .params("subject", videoDetails.videoDetile.title)
                .params("body", "购买·" + videoDetails.videoDetile.userInfo.name + "·的视频：《" + videoDetails.videoDetile.title + "》")
                .params("amount", price)
                .params("originalPrice", originalPrice)
                .params("payType", "buy")
                .params("goodsType", "video")
                .execute(new StringCallback() {
                    @Override
                    public void onError(okhttp3.Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                    }

                    @Override
                    public void onSuccess(String s, okhttp3.Call call, Response response) {
                        LogUtils.log("wx---" + s);
                        try {
                            WXBean bean = JsonUtils.fromJson(s, WXBean.class);
                            if (bean.flag.equals("success")) {
                                // sendReq only hands the request to the WeChat client; the payment
                                // outcome does not come back to this callback, and the activity
                                // stays open.
                                final IWXAPI api = WXAPIFactory.createWXAPI(BuyCourseActivity.this, "YOUR_WECHAT_APP_ID");
                                String nonce_str = bean.result.nonce_str;
                                String outTradeId = bean.result.outTradeId;
                                // nonce_str and outTradeId are stored in preferences under
                                // "nonce_str" and "out_trade_no", so they remain available after
                                // this callback and this activity end.
                                PreferenceHelper.putString("nonce_str", nonce_str);
                                PreferenceHelper.putString("out_trade_no", outTradeId);
                                //调起微信支付
                                PayReq request = new PayReq();
                                // Every PayReq field, sign included, is copied from the server
                                // result; none is computed on the device.
                                request.appId = bean.result.appId;
                                request.partnerId = bean.result.partnerId;
                                request.prepayId = bean.result.prepayId;
                                request.packageValue = bean.result.package_value;
                                request.nonceStr = bean.result.nonce_str;
                                // time_stamp is turned into a String by concatenation because
                                // PayReq.timeStamp is a String field.
                                request.timeStamp = bean.result.time_stamp + "";
                                request.sign = bean.result.sign;
                                api.sendReq(request);

                            } else {
                                ToastUtils.showToast("请求失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }
                });

    }

    /**
     * 检测余额
     */
    private void checkBalanceAndPay() {
        // Fetches the wallet first; the sheet below is built only when this succeeds and the
        // balance covers price.
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getMyWallet")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onError(okhttp3.Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }

                    @Override
                    public void onSuccess(String s, okhttp3.Call call, Response response) {
                        LogUtils.log("getMyWallet-----" + s);
                        try {
                            WalletBean bean = JsonUtils.fromJson(s, WalletBean.class);
                            if (bean.flag.equals("success")) {
                                //加载余额成功
                                if (bean.assets >= price) {
                                    View payView = View.inflate(AppUtils.getContext(), R.layout.dialog_pay, null);
                                    // Each dialog's buttons act on this dialog, not on one built by a later tap.
                                    final ButtomDialogView payDialog = new ButtomDialogView(BuyCourseActivity.this, payView, false, false);
                                    payView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Cancel asks for confirmation first: the negative
                                            // button closes only this alert, the positive one
                                            // closes the payment sheet, and neither sends a
                                            // request.
                                            final AlertDialog dialog = new AlertDialog.Builder(BuyCourseActivity.this).create();
                                            dialog.setMessage("确认退出此次操作？");
                                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            payDialog.dismiss();
                                                        }
                                                    });
                                            dialog.show();
                                        }
                                    });

                                    // These views belong to the sheet's own inflated layout and
                                    // shadow the activity fields of the same names.
                                    TextView priceView = (TextView) payView.findViewById(R.id.tv_prize);
                                    TextView assetsView = (TextView) payView.findViewById(R.id.tv_yu_e);
                                    priceView.setText("¥" + price);
                                    assetsView.setText("余额支付(您的余额还有" + bean.assets + "元)");
                                    final TextView payButton = (TextView) payView.findViewById(R.id.tv_pay);
                                    // Each new sheet's pay button starts clickable and is switched
                                    // off at the first tap, so a second tap on the same button
                                    // cannot start a second wallet order.
                                    payButton.setClickable(true);
                                    payButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            payButton.setClickable(false);
                                            requestBalancePay();
                                            payDialog.dismiss();
                                        }
                                    });

                                    payDialog.show();
                                } else {
                                    ToastUtils.showToast("您的余额不足");
                                }
                            } else {
                                // A non-success flag on the balance query gets the same toast as a
                                // parse error.
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }
                });
    }

    /**
     * An int, unlike price; copied from videoDetile.price and sent unchanged as originalPrice.
     */
    private int originalPrice;

    /**
     * Builds the WeChat confirmation sheet from the same dialog_pay layout as the wallet path,
     * with the balance line replaced by a label; no server call happens until its pay button is
     * tapped.
     */
    private void showWxPayDialog() {
        View payView = View.inflate(AppUtils.getContext(), R.layout.dialog_pay, null);
        payView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog dialog = new AlertDialog.Builder(BuyCourseActivity.this).create();
                dialog.setMessage("确认退出此次操作？");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismisses whatever sheet the payDialog field holds at the time
                                // of the tap, which is this one unless another WeChat sheet has
                                // been built since.
                                payDialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });

        TextView priceView = (TextView) payView.findViewById(R.id.tv_prize);
        TextView assetsView = (TextView) payView.findViewById(R.id.tv_yu_e);
        priceView.setText("¥" + price);
        assetsView.setText("微信支付");
        payButton = (TextView) payView.findViewById(R.id.tv_pay);
        payButton.setClickable(true);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so a repeated tap cannot send a second wxPay call;
                // OkGo's execute returns at once, so the sheet closes while the request is still
                // in flight.
                payButton.setClickable(false);
                requestWxPay();
                payDialog.dismiss();
            }
        });

        // Assigned after the listeners are attached, which works because they read the field only
        // when clicked, by which time it holds this sheet.
        payDialog = new ButtomDialogView(this, payView, false, false);
        payDialog.show();
    }
}
