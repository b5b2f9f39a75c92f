/*
 * Shows the URLs passed to start in a ViewPager, one ImageView per page loaded by Glide, with an
 * "n/total" label that the page listener keeps in step. start writes the "urls" and "index" extras
 * and initConfig reads them back. initData, which BaseActivity runs after initConfig, then builds
 * the pager from them.
 */
package com.syretec.dnapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;

import java.util.ArrayList;

/**
 * Full-screen pager over the given image URLs, opened at one of them. A tap on an image closes it.
 */
public class PhotoBrowseActivity extends BaseActivity {

    private ArrayList<String> urls;
    private int index;
    private TextView indexText;

    /**
     * Opens the browser at urls[index], zooming up from the tapped image view.
     */
    public static void start(Activity activity, ArrayList<String> urls, int index, ImageView from) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("index", index);
        // The scale-up starts from the tapped view's own bounds: offset 0,0 and its full width and
        // height.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(from, 0, 0, from.getWidth(), from.getHeight());
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_photo_browse);
    }

    @Override
    protected void initConfig() {
        urls = getIntent().getStringArrayListExtra("urls");
        // Without the extra the pager opens at the first image.
        index = getIntent().getIntExtra("index", 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#000000"));
        indexText = (TextView) findViewById(R.id.tv_photo_browse_index);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_photo_browse);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotoBrowseActivity.this);
                // DiskCacheStrategy.ALL keeps both the source and the resized image in Glide's
                // disk cache, and dontAnimate shows the image without a fade.
                Glide.with(PhotoBrowseActivity.this).load(urls.get(position)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages that leave the pager's offscreen window are dropped here, and
                // instantiateItem rebuilds them when they come back.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so page 0 of 5 reads "1/5".
                indexText.setText((position + 1) + "/" + urls.size());
            }
        });
        viewPager.setCurrentItem(index);
        // setCurrentItem raises no page-selected event when the index is already current, as with
        // index 0, so the label is set here too.
        indexText.setText((index + 1) + "/" + urls.size());
    }
}
