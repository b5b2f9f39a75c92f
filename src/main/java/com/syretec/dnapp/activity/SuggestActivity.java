/*
 * Collects a piece of feedback and a contact (email or phone) from two inputs and checks that both
 * are non-blank. It then posts them, with the session token and user id as headers, to the
 * feedback endpoint. A loading overlay covers the form while the request runs and is hidden again
 * on success, failure and network error. A response whose flag is "success" closes the screen; any
 * other result shows a failure toast.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class SuggestActivity extends BaseActivity {

    /**
     * Overlay that blocks the form during the request: hidden in initData, shown by
     * submitFeedback, hidden again by the request callbacks.
     */
    private FrameLayout loadingView;
    private EditText emailInput;
    private EditText suggestInput;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_suggest);
    }

    @Override
    protected void initConfig() {

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        loadingView = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingView, false);
        emailInput = ((EditText) findViewById(R.id.et_email));
        suggestInput = ((EditText) findViewById(R.id.et_suggest));
        ((TextView) findViewById(R.id.tv_submit)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Feedback is checked before the contact, so when both are empty only the
                // feedback-missing toast appears; trim() makes whitespace-only input count as
                // empty.
                if (TextUtils.isEmpty(suggestInput.getText().toString().trim()))
                    ToastUtils.showToast("请提出你的宝贵意见");
                else if (TextUtils.isEmpty(emailInput.getText().toString().trim()))
                    ToastUtils.showToast("请填写邮箱或者手机号");
                else
                    submitFeedback();
            }
        });
    }

    /**
     * Sends the same trimmed values that the click handler validated, tagged with this activity.
     */
    private void submitFeedback() {
        AppUtils.setViewVisible(loadingView, true);
        OkGo.post(
                AppConstants.BASE_URL + "/2/xddDN/postFeedback").headers("token", UserSessionStore.getToken()).headers("userID",
                UserSessionStore.getUserId()).params("content", suggestInput.getText().toString().trim())
                .params("email", emailInput.getText().toString().trim()).tag(this)
                .execute(new StringCallback() {

                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        LogUtils.log("postFeedback-----" + s);
                        try {
                            // A null flag throws on equals() and lands in the catch, so it gets
                            // the same failure toast as a flag of any other value.
                            if (JsonUtils.fromJson(s, StateBean.class).flag.equals("success")) {
                                ToastUtils.showToast("意见反馈成功");
                                finish();
                            } else
                                ToastUtils.showToast("意见反馈失败");
                        } catch (Exception e) {
                            ToastUtils.showToast("意见反馈失败");
                        }
                        // Runs after success, failure and caught exceptions alike; on success
                        // finish() has already been requested, but the overlay is still cleared.
                        AppUtils.setViewVisible(loadingView, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception exception) {
                        // Lets the base callback handle the error before the toast is shown and
                        // the overlay is hidden.
                        super.onError(call, response, exception);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingView, false);
                    }
                });
    }

}
