/*
 * Shows the user's bargains as one full list from a single request, with no paging. Each
 * successful response replaces the whole list; pull-to-refresh and the no-network retry button
 * repeat the same request. After every parsed response the screen is chosen only by list size:
 * no-data when empty, the list otherwise. Network errors switch to a no-network screen with a
 * retry button. Tapping a row opens the course details for that bargain's video.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.syretec.dnapp.bean.KanjiaListBean;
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
 * 我的砍价
 */

public class MyKanjiaActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private FrameLayout loadingLayout;

    private BargainAdapter adapter;

    private View noNetView;
    private View noDataView;

    /**
     * Replaced wholesale on each successful response and kept unchanged on failure, so the screen
     * choice after a failed parse reflects the previous contents.
     */
    private ArrayList<KanjiaListBean.Bargain> bargainList = new ArrayList<>();

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_my_kanjia);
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
        // Refresh reissues the same request; the list is not cleared first, so old rows stay until
        // a successful reply replaces them.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);

        loadData();
    }

    private void loadData() {
        // No start or count parameters are sent, so one response holds the whole list; the tag
        // ties the request to this activity.
        GetRequest request = OkGo.get(AppConstants.BASE_URL + "/2/xddDN/bargainingVideoList")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                parseResponse(s, call, response);
            }

            // Runs on success; a null response or a null flag throws and is caught below.
            public void parseResponse(String s, Call call, Response response) {
                LogUtils.log("bargainingVideoUserList-----" + s);
                try {
                    KanjiaListBean info = JsonUtils.fromJson(s, KanjiaListBean.class);
                    // A non-success flag leaves the list untouched and shows no message; for
                    // example, with 3 rows held before a refresh, the screen stays on the list
                    // with those 3 rows.
                    if (info.flag.equals("success")) {
                        // Clearing before addAll makes a reload replace the rows instead of
                        // appending duplicates.
                        bargainList.clear();
                        bargainList.addAll(info.bargainingVideoList);
                        if (adapter == null) {
                            adapter = new BargainAdapter();
                            recyclerView.setAdapter(adapter);
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                catch (Exception e) {
                    // After a parse error the method still falls through to the size check, so the
                    // screen depends on whatever rows were held before.
                    ToastUtils.showToast("数据异常");
                }
                // This check runs after every parsed response, whether it succeeded, returned a
                // failure flag or threw.
                if (bargainList.size() == 0) {
                    showNoData();
                }
                else {
                    showContent();
                }
                AppUtils.setViewVisible(loadingLayout, false);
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

    private void showNoNet() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        // Each call replaces the retry listener rather than adding another.
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the overlay and reloads; the list is replaced only if the reply
                // succeeds.
                AppUtils.setViewVisible(loadingLayout, true);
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
     * Has a single row type from list_kanjia with no footer, so getItemCount equals the list size.
     */
    private class BargainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_kanjia, parent, false);
            return new BargainViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof BargainViewHolder) {
                BargainViewHolder bargainHolder = (BargainViewHolder) holder;
                // The click handler captures the bound position and passes that row's videoID as
                // the _id extra.
                bargainHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyKanjiaActivity.this, CourseDetailsActivity.class);
                        intent.putExtra("_id", bargainList.get(position).videoID);
                        startActivity(intent);
                    }
                });
                bargainHolder.titleText.setText(bargainList.get(position).videoTitle);
                // Both prices pass through AppUtils.round2 and are then concatenated with an empty
                // string to become display text.
                bargainHolder.kanPrizeText.setText("" + AppUtils.round2(bargainList.get(position).bargainedPrice));
                bargainHolder.nowPrizeText.setText("" + AppUtils.round2(bargainList.get(position).videoPrice));
                Glide.with(AppUtils.getContext()).load(bargainList.get(position).videoImage).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(bargainHolder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return bargainList.size();
        }

        /**
         * Caches the views of one list_kanjia row, looked up once per holder.
         */
        class BargainViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            TextView titleText;
            TextView kanPrizeText;
            TextView nowPrizeText;
            ImageView imageView;

            public BargainViewHolder(View itemView) {
                super(itemView);

                container = (LinearLayout) itemView.findViewById(R.id.ll_all);
                titleText = (TextView) itemView.findViewById(R.id.tv_name);
                kanPrizeText = (TextView) itemView.findViewById(R.id.tv_kan_prize);
                nowPrizeText = (TextView) itemView.findViewById(R.id.tv_now_prize);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
            }
        }

    }
}
