/*
 * Shows the photo strings passed in the "photos" extra as swipeable full-screen pages, starting at
 * the "position" extra. The delete button removes the current page from the list. Leaving through
 * the cancel button or the back key both return the remaining list with selectType true and
 * RESULT_OK, so the caller gets the same result either way.
 */
package com.syretec.dnapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;

import java.util.ArrayList;

public class ImageLookActivity extends BaseActivity {

    private ViewPager viewPager;
    private TextView deleteText;
    /**
     * The empty list is replaced in initConfig by the list passed in the intent extras.
     */
    private ArrayList<String> photos = new ArrayList<String>();
    private ImageAdapter pagerAdapter;
    private int currentPosition;

    @Override
    protected void initConfig() {
        // The extras must carry a serializable ArrayList of strings under "photos"; the cast
        // assumes that type.
        photos = (ArrayList<String>) getIntent().getExtras().getSerializable("photos");
        currentPosition = getIntent().getIntExtra("position", 0);
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_image_look);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#000000"));
        //初始化视图
        deleteText = (TextView) findViewById(R.id.tv_delete);
        viewPager = (ViewPager) findViewById(R.id.iv_vp);
        pagerAdapter = new ImageAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        //点击退出
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("photos", photos);
                intent.putExtra("selectType", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        //删除图片
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page at the pager's current index is removed. notifyDataSetChanged together
                // with POSITION_NONE then rebuilds every page, so the shifted indices are shown
                // correctly.
                if (photos.size() > 0) {
                    photos.remove(viewPager.getCurrentItem());
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("selectType", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Creates one ImageView per list entry and loads it with Glide from the entry string as given.
     */
    class ImageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so a page matches only the view that
            // instantiateItem added.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(AppUtils.getContext());
            Glide.with(AppUtils.getContext())
                    .load(photos.get(position))
                    .dontAnimate()
                    .into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on each change.
            // This is needed after a deletion: removing index 1 of three photos moves the old
            // index 2 to index 1.
            return POSITION_NONE;
        }

    }
}
