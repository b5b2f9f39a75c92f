/*
 * Shows a grid of background images fetched from the server and returns the one the user taps.
 * initData shows the loading overlay and calls loadImageList. On a "success" reply, the server's
 * URL list replaces imageUrls and a new BgImageAdapter is set on the grid, which loads each URL
 * with Glide. Tapping an image finishes the activity with RESULT_OK and that URL under "img".
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.VideoBgBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class ChooseVideoBgActivity extends BaseActivity {

    /**
     * Starts empty and is replaced as a whole by the server's list; the adapter indexes into it by
     * grid position.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private GridView gridView;
    private FrameLayout loadingLayout;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_choose_video_bg);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, true);

        gridView = (GridView) findViewById(R.id.gv_img);

        loadImageList();
    }

    private void loadImageList() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getImageList")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.print("getImageList-----" + s);
                        try {
                            VideoBgBean videoBgBean = JsonUtils.fromJson(s, VideoBgBean.class);
                            // A reply whose flag is not "success" only shows a toast, and the grid
                            // is left without an adapter.
                            if (videoBgBean.flag.equals("success")) {
                                imageUrls = videoBgBean.imageList;
                                gridView.setAdapter(new BgImageAdapter());
                            } else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Hidden after both the success and the failure branches, including the
                        // exception path.
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    @Override
    protected void initConfig() {

    }

    private class BgImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 111L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            // Standard view recycling: a new cell inflates the layout and stores its holder as the
            // tag, and a recycled cell gets the holder back from the tag.
            if (convertView == null) {
                holder = new ImageViewHolder();
                convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.item_iv_video_bg, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            // The ImageView is looked up on every bind, not only when the cell is first created.
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
            // DiskCacheStrategy.ALL keeps both the source and the resized image on disk, and
            // dontAnimate skips the transition animation when the image appears.
            Glide.with(AppUtils.getContext())
                    .load(imageUrls.get(position))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageView);
            // The listener captures this cell's position, so a tap returns the URL at that index
            // under "img".
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("img",imageUrls.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return convertView;
        }

        class ImageViewHolder {
            public ImageView imageView;
        }
    }
}
