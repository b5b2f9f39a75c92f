/*
 * Shows the user's collected videos as a paged list, fetching 20 at a time from the server as the
 * user scrolls near the bottom. Three fields are shared across the flow: the size of videoList is
 * sent as the start offset, isLoading blocks duplicate page requests and makes the adapter add a
 * footer row, and isAllLoaded stops paging once the list size equals the server's total. The flow
 * runs initData, then loadData, then the callback's parseResponse, which appends the page and
 * creates or notifies the adapter. Pull-to-refresh and the no-network retry button both clear the
 * list and reload from offset 0. Depending on the result, one of three screens is shown: the list,
 * a no-data message or a no-network message.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.bean.VideolistBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 我的收藏
 */

public class MyCollectActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private FrameLayout loadingLayout;

    /**
     * Created lazily on the first successful response, so it is null until then; the refresh
     * handler checks for null before notifying.
     */
    private VideoAdapter adapter;

    private View noNetView;
    private View noDataView;

    /**
     * True from the moment a page request is started until parseResponse finishes; while true, the
     * adapter reports one extra footer row.
     */
    private boolean isLoading = false;
    /**
     * Set once the accumulated list size equals the server's allCount; cleared by refresh and by
     * retry.
     */
    private boolean isAllLoaded = false;

    /**
     * Pages accumulate here, and its current size is the start offset of the next request.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_my_collect);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                //LastVisibleItem初始值为-1，表示没有 可视item
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // 接近列表底部时加载下一页
                if (!isLoading && (totalItemCount < (lastVisibleItem + 3))
                        && !isAllLoaded) {
                    // Worked example: 20 rows loaded and no footer, so totalItemCount is 20; if
                    // the last visible position is 18, then 20 < 21 and a page loads, but at
                    // position 16, 20 < 19 is false; so loading starts once the last visible row
                    // is within two of the end.
                    loadData();
                    // The flag is set after loadData returns but before the response is handled,
                    // which blocks further requests from the next scroll events; the notify makes
                    // the footer row appear.
                    isLoading = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the list resets the start offset to 0. A page still pending would land
                // in the cleared list, so it is dropped first.
                OkGo.getInstance().cancelTag(MyCollectActivity.this);
                videoList.clear();
                isAllLoaded = false;
                // With the list empty and isLoading true, the adapter shows only the footer row
                // while the first page reloads.
                isLoading = true;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        });
        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);

        // First load; videoList is empty, so start is 0.
        loadData();
    }

    private void loadData() {
        // start and count define the page window; for example, with 40 rows held the request asks
        // for rows 40 to 59. The activity tag lets the refresh handler's cancelTag drop a request
        // still in flight.
        GetRequest request = OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyCollectOrBuyVideo")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("start", videoList.size())
                .params("count", 20)
                ;
        // Sets controlType to collect, which asks this endpoint for collected videos.
        request.params("controlType", "collect");
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                parseResponse(s, call, response);
            }

            // Runs on success and decides the screen; a null response object or a null flag throws
            // and falls into the catch below as a data error.
            public void parseResponse(String s, Call call, Response response) {
                LogUtils.log("collect-----" + s);
                try {
                    VideolistBean info = JsonUtils.fromJson(s, VideolistBean.class);
                    if (info.flag.equals("success")) {
                        showContent();
                        // Appended, not replaced, because each response holds only the next slice
                        // of the list.
                        videoList.addAll(info.videoList);
                        // Uses exact equality: with allCount 45, pages of 20, 20 and 5 bring the
                        // size to 45, and paging stops.
                        if (videoList.size() == info.allCount) {
                            isAllLoaded = true;
                        }
                        // The first success attaches a new adapter, which reads the list directly;
                        // later pages only need a notify.
                        if (adapter == null) {
                            adapter = new VideoAdapter();
                            recyclerView.setAdapter(adapter);
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                        // A successful but empty result replaces the content screen just shown
                        // with the no-data screen.
                        if (videoList.size() == 0) {
                            showNoData();
                        }
                    }
                    else {
                        showNoData();
                        ToastUtils.showToast(info.message);
                    }
                }
                catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                    showNoData();
                }
                // Runs after success, a failure flag and a parse error alike, so the overlay, the
                // isLoading flag and the refresh spinner are always reset once a response is
                // parsed.
                AppUtils.setViewVisible(loadingLayout, false);
                isLoading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
                showNoNet();
                AppUtils.setViewVisible(loadingLayout, false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Hides the list and attaches the retry handler; each call sets a new listener, which replaces
     * the previous one.
     */
    private void showNoNet() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts from offset 0 with the overlay shown, the same way a
                // pull-to-refresh does.
                videoList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                isAllLoaded = false;
                isLoading = true;
                loadData();
            }
        });
    }

    private void showNoData() {
        TextView info = (TextView) findViewById(R.id.tv_info);
        info.setText("暂时没有相关视频信息");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    @Override
    protected void initConfig() {

    }

    /**
     * Row type 1 is a video and type 2 is the footer shown while a page loads; the footer sits at
     * index videoList.size(), one past the last video.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.list_main, parent, false);
                    return new VideoViewHolder(v);
                }
                case 2: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.footer, parent, false);
                    return new FooterViewHolder(v);
                }
                // getItemViewType returns only 1 or 2, so this branch is not reached.
                default: {
                    return new VideoViewHolder(null);
                }
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                // The click handler captures the position it was bound with and opens
                // CourseDetailsActivity for that video's _id.
                videoHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyCollectActivity.this, CourseDetailsActivity.class);
                        intent.putExtra("_id", videoList.get(position)._id);
                        startActivity(intent);
                    }
                });
                videoHolder.nameText.setText(videoList.get(position).title);
                // Concatenating with an empty string turns the numeric fields into display text.
                videoHolder.prizeText.setText("" + videoList.get(position).price);
                videoHolder.collectCountText.setText("" + videoList.get(position).collectionNum);
                videoHolder.showCountText.setText("" + videoList.get(position).browseNum);
                videoHolder.buyCountText.setText("" + videoList.get(position).peopleBuy + "人已购买");
                Glide.with(AppUtils.getContext()).load(videoList.get(position).imageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(videoHolder.imageView);
            }
            else if (holder instanceof FooterViewHolder) {

            }
        }

        @Override
        public int getItemCount() {
            // For example, 20 videos while loading gives 21 rows, the last one being the footer at
            // index 20.
            return isLoading ? videoList.size() + 1 : videoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isLoading && (position == videoList.size()) ? 2 : 1;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = ((GridLayoutManager) manager);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return getItemViewType(position) == 2 ? gridManager.getSpanCount() : 1;
                    }
                });
            }
        }

        /**
         * Holds the views of one list_main row, looked up once when the holder is created.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            TextView nameText;
            TextView prizeText;
            TextView collectCountText;
            TextView showCountText;
            TextView buyCountText;
            ImageView imageView;

            public VideoViewHolder(View itemView) {
                super(itemView);

                container = (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                prizeText = (TextView) itemView.findViewById(R.id.tv_prize);
                collectCountText = (TextView) itemView.findViewById(R.id.tv_collect_count);
                showCountText = (TextView) itemView.findViewById(R.id.tv_show_count);
                buyCountText = (TextView) itemView.findViewById(R.id.tv_buy_count);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
            }
        }

        /**
         * The footer binds no data; its layout alone shows that a page is loading.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
