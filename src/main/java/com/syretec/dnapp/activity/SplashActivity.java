/*
 * Chooses between a timed splash and a first-run guide. A non-empty "splash_vp_show" preference
 * shows the static splash and calls enterApp after 2000 ms through the handler; otherwise
 * initGuide shows three guide pages with indicator dots. enterApp writes that preference, so the
 * guide appears only until the user first enters. enterApp then routes to MainActivity or the
 * login screen by session state and finishes this activity. onDestroy drops any pending delayed
 * entry.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.login.MVPLoginActivity;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;

/**
 * 引导界面
 */
public class SplashActivity extends BaseActivity {

    /**
     * Guide page drawables in page order; the adapter's page count and the image for each position
     * come from this array.
     */
    int[] guideImages = new int[]{
            R.drawable.splash_1,
            R.drawable.splash_2,
            R.drawable.splash_3,
    };
    private View enterView;
    private LinearLayout pointsLayout;
    private View guideLayout;
    private View splashLayout;
    private ImageView splashImage;
    /**
     * Posts the delayed entry on the main thread; its queue is emptied in onDestroy.
     */
    private Handler handler = new Handler();

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_splash);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#00000000"));
        // A transparent status bar together with the fullscreen flag lets the images cover the
        // whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        splashImage = findViewById(R.id.iv);
        Glide.with(AppUtils.getContext()).load(R.drawable.splash)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(splashImage);

        enterView = findViewById(R.id.tv_enter);
        splashLayout = findViewById(R.id.ll_1);
        guideLayout = findViewById(R.id.rl_2);

        // TextUtils.isEmpty is true for both null and an empty string; either case means enterApp
        // has not yet stored its flag, so the guide is shown.
        if (!TextUtils.isEmpty(PreferenceHelper.getString("splash_vp_show"))) {
            splashLayout.setVisibility(View.VISIBLE);
            guideLayout.setVisibility(View.GONE);

            // After 2000 ms the app enters on its own; the enter view set below lets the user skip
            // the wait.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterApp();
                }
            }, 2000);

        } else {
            splashLayout.setVisibility(View.GONE);
            guideLayout.setVisibility(View.VISIBLE);

            initGuide();
        }

        enterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterApp();
            }
        });
    }

    private void enterApp() {
        // Written before navigating, so the next launch takes the timed splash branch instead of
        // the guide.
        PreferenceHelper.putString("splash_vp_show", "true");

        if (UserSessionStore.isLoggedIn()) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
            // Called right after finish() so that the transition uses main_in and splash_out
            // instead of the default animation.
            overridePendingTransition(R.anim.main_in, R.anim.splash_out);
        } else {
            startActivity(new Intent(SplashActivity.this, MVPLoginActivity.class));
            finish();
            overridePendingTransition(R.anim.main_in, R.anim.splash_out);
        }
    }

    @Override
    protected void onDestroy() {
        // A back press during the splash leaves the app: the delayed entry must not fire after it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initGuide() {
        ViewPager viewPager = findViewById(R.id.vp);
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        viewPager.setAdapter(adapter);
        // A limit of 3 covers all three pages, so no page is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);

        pointsLayout = findViewById(R.id.ll_points);
        // Three dots to match the three guide images; the first starts highlighted.
        initPoints(3);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 调整底部的点
                if (position == 2) {
                    pointsLayout.setVisibility(View.GONE);
                } else {
                    pointsLayout.setVisibility(View.VISIBLE);

                    for (int i = 0; i < pointsLayout.getChildCount(); i++) {

                        // Only positions 0 and 1 reach this loop, so position % 3 equals position;
                        // the matching dot turns yellow and the others grey.
                        if (i == position % 3) {
                            pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.point_yellow);
                        } else {
                            pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.point_999);
                        }

                    }
                }

                if (position == 2) {
                    enterView.setVisibility(View.GONE);
                } else {
                    enterView.setVisibility(View.VISIBLE);
                }
                // Rebinds the same enterApp action on every page change.
                enterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterApp();
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 初始化点
     */
    private void initPoints(int size) {
        pointsLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            View v = new View(AppUtils.getContext());
            // Each dot is 12 by 4 dp with a 9 dp left margin, converted to pixels by
            // AppUtils.dp2px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dp2px(12), AppUtils.dp2px(4));
            params.setMargins(AppUtils.dp2px(9), 0, 0, 0);
            v.setLayoutParams(params);
            if (i == 0) {
                v.setBackgroundResource(R.drawable.point_yellow);
            } else {
                v.setBackgroundResource(R.drawable.point_999);
            }

            pointsLayout.addView(v);
        }
    }

    @Override
    protected void initConfig() {

    }

    class GuidePagerAdapter extends PagerAdapter {
        /**
         * These hold only the views of the most recently instantiated page, since each
         * instantiateItem call overwrites them.
         */
        private ImageView guideImage;
        private TextView enterText;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = AppUtils.inflateView(R.layout.item_iv_match);
            guideImage = view.findViewById(R.id.iv);
            enterText = view.findViewById(R.id.tv_enter);
            enterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterApp();
                }
            });

            // Only the last page shows its own enter text.
            if (position == 2) {
                enterText.setVisibility(View.VISIBLE);
            } else {
                enterText.setVisibility(View.GONE);
            }

            // An exception while loading the image is swallowed, leaving that page without its
            // image.
            try {
                Glide.with(AppUtils.getContext()).load(guideImages[position])
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(guideImage);
            } catch (Exception e) {
            }

            container.addView(view);

            // The page key is the view itself, which is why isViewFromObject compares by identity
            // and destroyItem casts the object back to View.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
