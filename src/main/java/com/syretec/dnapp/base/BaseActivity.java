/*
 * onCreate fixes the order every subclass relies on: register in BaseApplication's list, set the
 * content view, then run initConfig, then initData. onResume and onDestroy maintain the static
 * front-activity slot. onBackPressed diverts one back press to a runnable set through
 * setBackPressRunnable.
 */
package com.syretec.dnapp.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.syretec.dnapp.R;
import com.syretec.dnapp.view.OnContinueRunnable;

import java.util.HashMap;

/**
 * Base of every screen: sets the content view, then runs initConfig and initData, and keeps the
 * application's list of open activities and the one in front.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Shared across all screens and set on each resume, so it holds the most recently resumed one.
     */
    private static Activity currentActivity;
    private OnContinueRunnable backPressRunnable;

    protected abstract View inflateContentView();

    protected abstract void initConfig();

    protected abstract void initData(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getActivityList().add(this);
        View contentView = inflateContentView();
        // A subclass may return null and set its content itself.
        if (contentView != null) {
            setContentView(contentView);
        }
        // initConfig runs first, so the fields it reads from the intent are ready when initData
        // builds the views.
        initConfig();
        initData(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        BaseApplication.getActivityList().remove(this);
        // Another screen may have resumed since; clearing only its own entry keeps that one in the
        // slot.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * The activity in front, or null when none is resumed.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public View findContentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * The next back press runs this instead of the default back.
     */
    public void setBackPressRunnable(OnContinueRunnable runnable) {
        backPressRunnable = runnable;
    }

    @Override
    public void onBackPressed() {
        if (backPressRunnable != null) {
            OnContinueRunnable runnable = backPressRunnable;
            // Cleared before running, so the runnable fires once and may set a new one for the
            // next press.
            backPressRunnable = null;
            // It always gets an empty map.
            runnable.continueRunnable(new HashMap<String, String>());
            return;
        }
        super.onBackPressed();
    }

    public void hideSoftInput() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void showSoftInput(View view) {
        // A layout passes focus to its first focusable child, such as its input field.
        view.requestFocus();
        // Falls back to the view itself when nothing inside it took focus.
        View target = view.findFocus() != null ? view.findFocus() : view;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the screen's loading overlay (fl_loading), when its layout has one.
     */
    public void showLoading() {
        View loading = findViewById(R.id.fl_loading);
        // findViewById gives null when the layout lacks the overlay, and instanceof rejects null,
        // so such screens are left unchanged.
        if (loading instanceof FrameLayout) {
            loading.setVisibility(View.VISIBLE);
        }
    }
}
