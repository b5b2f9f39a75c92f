/*
 * Pages through the ImageItems passed in, loading each sourcePath with Glide, while a tick button
 * toggles isSelected on the item shown. Every change of page or tick goes through refresh, which
 * redraws the index label, the tick icon and the count on the done button from the list. The done
 * button turns the ticked items into the result.
 */
package com.syretec.dnapp.activity;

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
import com.syretec.dnapp.bean.ImageItem;
import com.syretec.dnapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview of GridPhonePhotoActivity's photos (Bundle "photos" = List<ImageItem>, "position") with
 * their ticks. "完成" returns RESULT_OK with "photos" = the ticked paths; back returns nothing, so the
 * picker keeps its own ticks.
 */
public class PhotoChooseSeeActivity extends BaseActivity {

    private List<ImageItem> photos;
    private int position;
    private ViewPager viewPager;
    private ImageView checkImage;
    private TextView indexText, doneText;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_photo_choose_see);
    }

    @Override
    protected void initConfig() {
        // Needs an extras Bundle holding the serializable "photos" list; the ticks start as the
        // items arrived.
        photos = (List<ImageItem>) getIntent().getExtras().getSerializable("photos");
        position = getIntent().getIntExtra("position", 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#000000"));
        indexText = (TextView) findViewById(R.id.tv_photo_see_index);
        doneText = (TextView) findViewById(R.id.tv_photo_see_done);
        checkImage = (ImageView) findViewById(R.id.iv_photo_see_check);
        viewPager = (ViewPager) findViewById(R.id.vp_photo_see);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotoChooseSeeActivity.this);
                // Unlike PhotoBrowseActivity, pages here have no tap listener, so tapping the
                // photo does nothing.
                Glide.with(PhotoChooseSeeActivity.this).load(photos.get(position).sourcePath).dontAnimate().into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refresh();
            }
        });
        // Jumps to the tapped photo before any refresh; when that is page 0 no page event follows,
        // which the final refresh call covers.
        viewPager.setCurrentItem(position);
        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the pager's current page at tap time rather than the position field, which
                // only holds the start page.
                ImageItem item = photos.get(viewPager.getCurrentItem());
                item.isSelected = !item.isSelected;
                refresh();
            }
        });
        findViewById(R.id.tv_photo_see_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                // Walks the whole list, so the result keeps list order, not tap order: ticking the
                // third photo and then the first yields the first's path ahead of the third's.
                for (ImageItem item : photos) {
                    if (item.isSelected) {
                        selected.add(item.sourcePath);
                    }
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("photos", selected);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Draws the label, tick and count once for the opening page.
        refresh();
    }

    /**
     * Shows the current page number, its tick and the number ticked.
     */
    private void refresh() {
        int current = viewPager.getCurrentItem();
        // An empty list shows no label instead of "1/0".
        indexText.setText(photos.isEmpty() ? "" : (current + 1) + "/" + photos.size());
        // The isEmpty test comes first, so get(current) is never called on an empty list, where
        // current is 0.
        checkImage.setImageResource(!photos.isEmpty() && photos.get(current).isSelected ? R.drawable.check : R.drawable.no_check);
        int count = 0;
        for (ImageItem item : photos) {
            if (item.isSelected) {
                count++;
            }
        }
        // For example, two ticked out of five photos reads "完成(2)".
        doneText.setText("完成(" + count + ")");
    }
}
