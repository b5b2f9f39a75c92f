/*
 * Shows the signed-in user's wallet balance and links to the recharge screen and the purchase
 * list. initData binds the views, shows the loading overlay and wires the two links. loadWallet
 * posts the user's token and userID as headers and writes the returned assets amount into the
 * price text. The request runs from onResume, so the balance is fetched again each time the screen
 * comes back to the foreground, for instance after the user returns from recharging. The overlay
 * is hidden whether the request succeeds, fails or returns bad data.
 */
package com.syretec.dnapp.activity;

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
import com.syretec.dnapp.bean.WalletBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class MyPrizeActivity extends BaseActivity {
    private TextView rechargeView;
    private TextView orderListView;
    private TextView priceText;
    /**
     * Overlay shown from initData until the first wallet response or error arrives.
     */
    private FrameLayout loadingLayout;

    @Override
    protected void initConfig() {

    }

    @Override
    protected View inflateContentView()
    {
        return AppUtils.inflateView(R.layout.activity_my_prize);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState)
    {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout=(FrameLayout)findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout,true);
        priceText=(TextView)findViewById(R.id.tv_price);
        rechargeView=(TextView)findViewById(R.id.tv_chongzhi);
        orderListView=(TextView)findViewById(R.id.tv_order_list);

        rechargeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(MyPrizeActivity.this, RechargeActivity.class));
            }
        });
        orderListView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(MyPrizeActivity.this, MyBuyListActivity.class));
            }
        });

    }
    /**
     * Requests the wallet for the current session. The request is tagged with the activity, so
     * cancelling that tag cancels it.
     */
    private void loadWallet() {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/getMyWallet")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getMyWallet-----" + s);
                        try {
                            WalletBean walletBean= JsonUtils.parseJson(s,WalletBean.class);
                            // A missing flag, an unparsable body or a non-"success" flag all end
                            // in the same data-error toast, because the null dereference or parse
                            // failure is caught below.
                            if (walletBean.flag.equals("success")){
                                // The rounded assets value is shown with a yuan sign in front.
                                priceText.setText("¥"+AppUtils.round2(walletBean.assets));
                            }else{
                                ToastUtils.showToast("数据异常");
                            }
                        }catch (Exception e){
                            ToastUtils.showToast("数据异常");
                        }

                        // Outside the try block, so the overlay is hidden on every
                        // success-callback path.
                        AppUtils.setViewVisible(loadingLayout,false);

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout,false);
                    }
                });
    }
    /**
     * Refreshing here, not in initData, keeps the shown balance current after a recharge done in
     * another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadWallet();
    }
}
