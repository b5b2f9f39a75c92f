/*
 * Shows a fixed grid of thirteen grade buttons and records the one the user taps. Each button is
 * paired by index with a grade name. A tap stores that name in preferences, marks the grade as
 * saved, posts GradeChangeEvent, opens ChooseCourseActivity and sends the grade to the server;
 * both server callbacks close this screen. The skip button marks the grade as saved without
 * choosing one and also moves on to ChooseCourseActivity.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.event.GradeChangeEvent;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 年级
 */

public class ChooseGradeActivity extends BaseActivity {
    /**
     * gradeViews and gradeNames are parallel lists: view i shows and saves name i.
     */
    private ArrayList<TextView> gradeViews;
    private ArrayList<String> gradeNames;

    @Override protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_choose_grade);
    }

    @Override @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(ChooseGradeActivity.this, Color.parseColor("#FFC72F"));
        View tiaoguoView = findViewById(R.id.tv_tiaoguo);
        tiaoguoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets IS_SAVE_GRADE even though no grade is stored, so skipping counts the same
                // as choosing as far as that flag goes.
                finish();
                PreferenceHelper.putBoolean("IS_SAVE_GRADE",true);
                startActivity(new Intent(AppUtils.getContext(),ChooseCourseActivity.class));
            }
        });

        gradeViews = new ArrayList<>();
        gradeViews.clear();
        gradeViews.add((TextView)findViewById(R.id.tv_1));
        gradeViews.add((TextView)findViewById(R.id.tv_2));
        gradeViews.add((TextView)findViewById(R.id.tv_3));
        gradeViews.add((TextView)findViewById(R.id.tv_4));
        gradeViews.add((TextView)findViewById(R.id.tv_5));
        gradeViews.add((TextView)findViewById(R.id.tv_6));
        gradeViews.add((TextView)findViewById(R.id.tv_7));
        gradeViews.add((TextView)findViewById(R.id.tv_8));
        gradeViews.add((TextView)findViewById(R.id.tv_9));
        gradeViews.add((TextView)findViewById(R.id.tv_10));
        gradeViews.add((TextView)findViewById(R.id.tv_11));
        gradeViews.add((TextView)findViewById(R.id.tv_12));
        gradeViews.add((TextView)findViewById(R.id.tv_13));

        gradeNames = new ArrayList<>();
        gradeNames.clear();
        gradeNames.add("一年级");
        gradeNames.add("二年级");
        gradeNames.add("三年级");
        gradeNames.add("四年级");
        gradeNames.add("五年级");
        gradeNames.add("六年级");
        gradeNames.add("初一");
        gradeNames.add("初二");
        gradeNames.add("初三");
        gradeNames.add("高一");
        gradeNames.add("高二");
        gradeNames.add("高三");
        gradeNames.add("幼儿园");

        // The loop runs over gradeViews.size(), so every view needs a name at the same index; with
        // thirteen of each, tv_13 gets the last entry.
        for (int i=0;i<gradeViews.size();i++){
            gradeViews.get(i).setText(gradeNames.get(i));
            gradeViews.get(i).setBackgroundColor(Color.parseColor("#F8F8F7"));
            // Copied into a final local so each listener keeps its own index; tapping tv_7 (index
            // 6), for example, stores "初一".
            final int index = i;
            gradeViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preferences and the event are updated before the request is sent, so the
                    // local choice stands whatever the server replies.
                    PreferenceHelper.putString("NOW_GRADE",gradeNames.get(index));
                    PreferenceHelper.putBoolean("IS_SAVE_GRADE",true);
                    EventBus.getDefault().post(new GradeChangeEvent());
                    startActivity(new Intent(AppUtils.getContext(),ChooseCourseActivity.class));
                    // finish runs in both onSuccess (through handleResponse) and onError, so this
                    // screen stays open until the request completes, while ChooseCourseActivity
                    // has already been started on top of it.
                    OkGo.post(AppConstants.BASE_URL+"/xddDN/postMyGrade")
                            .headers("userID", UserSessionStore.getUserId())
                            .headers("token",UserSessionStore.getToken())
                            .tag(this)
                            .params("grade",gradeNames.get(index))
                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    handleResponse(s, call, response);
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);
                                    finish();
                                }

                                public void handleResponse(String s, Call call, Response response) {
                                    finish();
                                }
                            });
                }
            });
        }
    }

    @Override protected void initConfig() {

    }
}
