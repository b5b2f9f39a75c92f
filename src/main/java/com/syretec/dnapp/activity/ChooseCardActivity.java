/*
 * Collects a payout bank card (bank, holder name, card number and mobile number), checks each
 * field in turn, and posts it to the server. initData wires up the views and pre-fills the form
 * when the launching intent carries type "edit". Tapping the bank row opens BankCardActivity for a
 * result, and onActivityResult stores the chosen bank in bankName. The OK button calls
 * submitBankCard only after validation passes, and the server reply decides whether to go on to
 * TixianToCardActivity (type "add") or just close. The loadingView overlay covers the screen while
 * the request is in flight.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PhoneUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 选择银行卡
 */

public class ChooseCardActivity extends BaseActivity {
    private TextView okButton,bankNameView;
    private LinearLayout bankLayout;
    private EditText phoneEditText,nameEditText,cardNumEditText;
    /**
     * Set only from the bank picker result or the edit-mode extras, because the bank has no input
     * field of its own; the other values are read straight from the EditTexts at submit time.
     */
    private String bankName;
    /**
     * Hidden at start, shown while the bank card request runs, and hidden again in both the
     * success and the error callbacks.
     */
    private FrameLayout loadingView;

    @Override protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_choose_card);
    }

    @Override @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(ChooseCardActivity.this, Color.parseColor("#FFC72F"));
        loadingView = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingView,false);
        bankLayout = (LinearLayout) findViewById(R.id.ll_choose_bank);
        bankNameView = (TextView) findViewById(R.id.tv_bank);
        phoneEditText = (EditText) findViewById(R.id.et_phone);
        nameEditText = (EditText) findViewById(R.id.et_name);
        cardNumEditText = (EditText) findViewById(R.id.et_card_num);
        okButton = (TextView) findViewById(R.id.tv_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in screen order and stop at the first failure, so each tap shows at
                // most one toast; the phone number is checked for emptiness before its format.
                if (TextUtils.isEmpty(bankName)){
                    ToastUtils.showToast("请选择银行");
                } else if (TextUtils.isEmpty(nameEditText.getText().toString().trim())){
                    ToastUtils.showToast("请输入持卡人姓名");
                } else if (TextUtils.isEmpty(cardNumEditText.getText().toString().trim())){
                    ToastUtils.showToast("请输入银行卡号");
                } else if (TextUtils.isEmpty(phoneEditText.getText().toString().trim())){
                    ToastUtils.showToast("请输入手机号");
                } else if (!PhoneUtils.isMobileNumber(phoneEditText.getText().toString().trim())) {
                    ToastUtils.showToast("请输入正确的手机号码");
                } else {
                    submitBankCard();
                }
            }
        });

        // Any exception while reading the extras, such as a "type" extra that is present but not a
        // String, falls into the empty catch and leaves the form partly or wholly blank.
        try{
            if (getIntent().hasExtra("type")
                    && getIntent().getStringExtra("type").equals("edit")){
                String name = getIntent().getStringExtra("name");
                String cardNumer = getIntent().getStringExtra("card");
                String bankName = getIntent().getStringExtra("cardName");
                String phone = getIntent().getStringExtra("telephone");
                // The local bankName shadows the field, so the field is set explicitly to keep it
                // in step with the text shown in bankNameView.
                this.bankName = bankName;
                nameEditText.setText(name);
                cardNumEditText.setText(cardNumer);
                bankNameView.setText(bankName);
                phoneEditText.setText(phone);
            }
        }catch (Exception e){

        }

        bankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(AppUtils.getContext(),BankCardActivity.class);
                // Request code 1000 must match the check in onActivityResult, which reads the
                // "bank" extra only for that code.
                startActivityForResult(intent,1000);
            }
        });
    }

    @Override protected void initConfig() {

    }

    private void submitBankCard(){
        AppUtils.setViewVisible(loadingView,true);
        // The headers carry the session token and user id; the params are the three trimmed field
        // values plus the bank name chosen from the picker.
        OkGo.post(AppConstants.BASE_URL+"/2/xddDN/postBankCard")
                .headers("token", UserSessionStore.getToken())
                .headers("userID",UserSessionStore.getUserId())
                .params("name", nameEditText.getText().toString().trim())
                .params("bankCard", cardNumEditText.getText().toString().trim())
                .params("telephone",phoneEditText.getText().toString().trim())
                .params("bankName",bankName)
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("postPayPwd-----" + s);
                        try {
                            StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                            // A missing or null flag throws inside the try and ends in the same
                            // toast as a flag other than "success".
                            if (stateBean.flag.equals("success")) {
                                // The caller's "type" extra picks the next screen: "add" goes on
                                // to TixianToCardActivity, while "edit" or no extra simply returns
                                // to the caller.
                                if (getIntent().hasExtra("type")
                                        && getIntent().getStringExtra("type").equals("add")){
                                    startActivity(new Intent(ChooseCardActivity.this,TixianToCardActivity.class));
                                    finish();
                                } else {
                                    finish();
                                }
                            } else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Reached after both the success and the failure branches, so the overlay
                        // is cleared even when the activity is already finishing.
                        AppUtils.setViewVisible(loadingView,false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingView,false);
                    }
                });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // A cancelled picker (result not RESULT_OK) leaves the previously chosen bank untouched.
        if (requestCode==1000 && resultCode==RESULT_OK) {
            bankNameView.setText(data.getStringExtra("bank"));
            bankName = data.getStringExtra("bank");
        }
    }
}
