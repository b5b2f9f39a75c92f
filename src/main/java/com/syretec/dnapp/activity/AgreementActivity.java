/*
 * Shows the agreement screen from a static layout; initConfig does nothing, and initData only
 * tints the status bar yellow.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;

/**
 * 协议页面
 */
public class AgreementActivity extends BaseActivity {
    @Override
    protected void initConfig() {

    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_agreement);
    }

    /**
     * Marked as needing API 21 or newer, as is the status bar call it makes.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
    }
}
