/*
 * Report screen for one item. The user taps one of eight option rows, which stores that option's
 * text in selectedReason and shows only that row's icon. The confirm button posts the text along
 * with the intent's "id" extra. selectedReason is the only state shared between the row listeners
 * and the confirm button. A success reply closes the screen, and any other outcome shows a failure
 * toast and keeps the screen open.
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
import android.widget.LinearLayout;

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

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 举报
 */

public class JubaoActivity extends BaseActivity {

    /**
     * Null until a row is tapped. It holds the reason text itself, not its index, and that text is
     * what the server receives.
     */
    private String selectedReason;
    private FrameLayout loadingLayout;
    private EditText contentEdit, contactEdit;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_jubao);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(JubaoActivity.this, Color.parseColor("#FFC72F"));
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty treats the initial null as empty, so confirming before
                // choosing any row only shows the prompt.
                if (TextUtils.isEmpty(selectedReason)) {
                    ToastUtils.showToast("请至少选择一项进行举报");
                } else {
                    submitReport(selectedReason);
                }
            }
        });
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // Hidden at start. submitReport shows it for the length of the request.
        AppUtils.setViewVisible(loadingLayout, false);

        // This list, iconViews and reasons are matched by index, so their orders must stay
        // aligned. For example, tapping ll_3 at position 2 stores "惊悚恐怖" and shows iv_3.
        final ArrayList<LinearLayout> linearLayouts = new ArrayList<LinearLayout>() {{
            add((LinearLayout) findViewById(R.id.ll_1));
            add((LinearLayout) findViewById(R.id.ll_2));
            add((LinearLayout) findViewById(R.id.ll_3));
            add((LinearLayout) findViewById(R.id.ll_4));
            add((LinearLayout) findViewById(R.id.ll_5));
            add((LinearLayout) findViewById(R.id.ll_6));
            add((LinearLayout) findViewById(R.id.ll_7));
            add((LinearLayout) findViewById(R.id.ll_8));
        }};
        final ArrayList<View> iconViews = new ArrayList<View>() {{
            add(findViewById(R.id.iv_1));
            add(findViewById(R.id.iv_2));
            add(findViewById(R.id.iv_3));
            add(findViewById(R.id.iv_4));
            add(findViewById(R.id.iv_5));
            add(findViewById(R.id.iv_6));
            add(findViewById(R.id.iv_7));
            add(findViewById(R.id.iv_8));
        }};
        final ArrayList<String> reasons = new ArrayList<String>();
        reasons.add("广告");
        reasons.add("色情低俗");
        reasons.add("惊悚恐怖");
        reasons.add("反动");
        reasons.add("欺诈或恶意营销");
        reasons.add("标题夸张");
        reasons.add("抄袭");
        reasons.add("其它");

        // All icons start hidden. The loop bound comes from reasons, so it relies on iconViews
        // having at least as many entries.
        for (int i = 0; i < reasons.size(); i++) {
            iconViews.get(i).setVisibility(View.GONE);
        }

        for (int i = 0; i < linearLayouts.size(); i++) {
            // The loop index is copied into a final local so each listener keeps its own position.
            final int position = i;
            linearLayouts.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedReason = reasons.get(position);
                    // Hides every icon and then shows the tapped one, so at most one option looks
                    // selected at a time.
                    for (int i = 0; i < reasons.size(); i++) {
                        iconViews.get(i).setVisibility(View.GONE);
                    }
                    iconViews.get(position).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void submitReport(String content) {
        AppUtils.setViewVisible(loadingLayout, true);
        // Posts reportContent as the chosen text and id from the launching intent's "id" extra.
        // The token and userID headers come from the current session.
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/reportVideo").headers("token", UserSessionStore.getToken()).headers("userID", UserSessionStore.getUserId()).params("reportContent", content).params("id", getIntent().getStringExtra("id")).tag(this).execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
                AppUtils.setViewVisible(loadingLayout, false);
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                handleResponse(s, call, response);
            }

            // A "success" flag shows the success toast and finishes the activity. Any other flag,
            // or a body that fails to parse, shows the failure toast and keeps the screen open.
            public void handleResponse(String s, Call call, Response response) {
                LogUtils.d("postFeedback-----" + s);
                try {
                    StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                    if (stateBean.flag.equals("success")) {
                        ToastUtils.showToast("举报成功");
                        finish();
                    } else {
                        ToastUtils.showToast("举报失败");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("举报失败");
                }
                // Runs on every parsed-or-failed reply, including after finish, so the overlay
                // never stays visible.
                AppUtils.setViewVisible(loadingLayout, false);
            }
        });
    }

    @Override
    protected void initConfig() {

    }
}
