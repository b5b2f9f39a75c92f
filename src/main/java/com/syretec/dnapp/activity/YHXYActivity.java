/*
 * Shows the fixed activity_yhxy layout with the same yellow status bar the other screens use. It
 * loads no data, and initConfig does nothing.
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

public class YHXYActivity extends BaseActivity {

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_yhxy);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
    }

    @Override
    protected void initConfig() {

    }
}
