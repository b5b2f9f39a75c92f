/*
 * Hosts a QuestionFragment in fl_questions under a yellow status bar, handing it the signed-in
 * user's id under "userID".
 */
package com.syretec.dnapp.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.fragment.main.QuestionFragment;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;

/**
 * 我的问答: QuestionFragment's list, paging and rows, for the signed-in user's own questions; a tap
 * opens the question's details.
 */
public class MyQuestionActivity extends BaseActivity {

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_my_question);
    }

    @Override
    protected void initConfig() {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // again would stack a second list over it.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // Read from UserSessionStore when the screen is created, so the list belongs to
            // whoever was signed in when it opened.
            arguments.putString("userID", UserSessionStore.getUserId());
            QuestionFragment questions = new QuestionFragment();
            questions.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_questions, questions).commit();
        }
    }
}
