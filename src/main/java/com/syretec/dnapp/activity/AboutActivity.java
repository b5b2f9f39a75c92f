/*
 * Shows the about screen: it inflates a static layout, tints the status bar yellow and fills the
 * version text view with the app's version name.
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity{
    @Override
    protected void initConfig() {

    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_about);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {

//        设置状态栏颜色
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        TextView versionTV = (TextView) findViewById(R.id.tv_version);
        // Concatenating with an empty string turns whatever getVersionName returns into a String
        // before it is set on the view.
        versionTV.setText(AppUtils.getVersionName() + "");
    }
}
