/*
 * Shows one of the user's video lists as a paged RecyclerView, chosen by the "type" extra:
 * "publish" lists uploaded videos, and any other value is sent as controlType to a shared
 * collect-or-buy endpoint. loadVideos asks for 20 rows starting at the current list size and
 * appends them to videoList. Three shared fields tie the parts together: videoList is both the
 * data and the paging cursor, loadingMore blocks new scroll loads and adds a footer row, and
 * allLoaded stops paging once the server total is reached. Pull-to-refresh, a saved edit and the
 * retry button each clear the list and reload from offset 0. On the published list, a long press
 * offers delete and edit.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.publishvideo.PublishVideoActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.bean.VideolistBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class MyPublishActivity extends BaseActivity {
    private TextView titleView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Read from the launching intent in initConfig. It picks the title, the endpoint and whether
     * rows get a long-press menu. It must be present, because initData and loadVideos call equals
     * on it.
     */
    private String type;
    private FrameLayout loadingLayout;
    private View noDataView, noNetView;

    /**
     * Rows loaded so far. Its size is sent as the start offset, so clearing it restarts paging at
     * 0.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private VideoAdapter adapter;
    private View emptyStateView;
    /**
     * True while a page request is pending. The scroll listener ignores scrolls while it is set,
     * and the adapter adds one footer row.
     */
    private boolean loadingMore = false;
    /**
     * Set once the list size equals the server's allCount. The scroll listener then stops
     * requesting pages until a reset clears it.
     */
    private boolean allLoaded = false;

    @Override
    protected void initConfig() {
        type = getIntent().getStringExtra("type");
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_my_collect);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState)
    {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        titleView = (TextView) findViewById(R.id.tv_title);
        // Any other type value leaves the title from the layout unchanged.
        if (type.equals("publish")){
            titleView.setText("我的发布");
        }else if (type.equals("buy")){
            titleView.setText("我的购买");
        }else if (type.equals("browse")){
            titleView.setText("我的浏览");
        }
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // Stays visible until the first page response or error hides it.
        AppUtils.setViewVisible(loadingLayout, true);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);


        //监听滚动，加载更多数据
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because a LinearLayoutManager is installed on this RecyclerView
                // above.
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = llm.getItemCount();
                //最后一个可见item的位置
                int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
                //加载过程中不响应
                if (loadingMore) {
                    return;
                }
                //满足下面条件开始上拉加载
                if (totalItemCount < (lastVisibleItemPosition + 3) && allLoaded == false) {
                    loadVideos();
                    loadingMore = true;
                    // With loadingMore now true, getItemCount grows by one and the redraw adds the
                    // footer row.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        //监听下拉，刷新数据
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The start parameter is the current list size. Clearing the list restarts paging
                // at 0 instead of appending to stale rows; a page still pending is dropped.
                OkGo.getInstance().cancelTag(MyPublishActivity.this);
                videoList.clear();
                allLoaded = false;
                //开始加载
                loadingMore = true;
                // The adapter exists only after the first successful page, so a refresh before
                // that point has nothing to redraw.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadVideos();
            }
        });
        //获取无数据/网络差View
        noDataView = findViewById(R.id.rl_nodata);
        noNetView = findViewById(R.id.rl_nonet);
        // First page: videoList is empty here, so start is 0.
        loadVideos();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edit saved in PublishVideoActivity reloads the list from the first page.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            // Same reset as pull-to-refresh: pending list requests are dropped, paging restarts at
            // 0 and the footer shows until the reload answers.
            OkGo.getInstance().cancelTag(this);
            videoList.clear();
            allLoaded = false;
            loadingMore = true;
            // The adapter is non-null here, because request code 1000 is started only from the
            // edit item of a bound row.
            adapter.notifyDataSetChanged();
            loadVideos();
        }
    }

    /**
     * Fetches the next page of 20, using the current list size as start. For example, after two
     * full pages start is 40. If allCount is 45, the third reply brings the size to 45 and sets
     * allLoaded. Both branches parse the reply the same way and differ only in endpoint and the
     * extra controlType parameter.
     */
    private void loadVideos() {
        if (type.equals("publish")){
            OkGo.get(AppConstants.BASE_URL+"/2/xddDN/getMyUploadVideo")
                    .headers("userID",UserSessionStore.getUserId())
                    .headers("token",UserSessionStore.getToken())
                    .tag(this)
                    .params("start",videoList.size())
                    .params("count",20)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("publish-----"+s);
                            //数据解析
                            try {
                                VideolistBean videolistBean=JsonUtils.parseJson(s,VideolistBean.class);
                                if (videolistBean.flag.equals("success")){
                                    // The list is made visible before rows are added, replacing
                                    // any no-data or no-network view from an earlier request.
                                    showContent();
                                    videoList.addAll(videolistBean.videoList);
                                    // This is an exact match with the server total. With allCount
                                    // 0 and an empty page, 0 equals 0, so an empty list also
                                    // counts as fully loaded.
                                    if (videoList.size()==videolistBean.allCount){
                                        allLoaded=true;
                                    }

                                    // The adapter is created lazily on the first successful page;
                                    // later pages only notify it.
                                    if (adapter==null){
                                        adapter=new VideoAdapter();
                                        recyclerView.setAdapter(adapter);
                                    }else{
                                        adapter.notifyDataSetChanged();
                                    }

                                    // A successful but empty result switches from the list to the
                                    // no-data view.
                                    if (videoList.size()==0){
                                        showNoData();
                                    }
                                }else{
                                    // For a non-success flag, the server's own message is shown as
                                    // the toast.
                                    showNoData();
                                    ToastUtils.showToast(videolistBean.message);
                                }
                            }catch (Exception e){
                                ToastUtils.showToast("数据异常");
                                showNoData();
                            }
                            //请求结束
                            AppUtils.setViewVisible(loadingLayout, false);
                            // Clearing the flag removes the footer from getItemCount and lets the
                            // scroll listener load again.
                            loadingMore = false;
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            ToastUtils.showToast("网络异常");
                            showNoNet();
                            AppUtils.setViewVisible(loadingLayout, false);
                            refreshLayout.setRefreshing(false);
                        }
                    });
        }else{
            // The buy and browse lists share this endpoint. The type string is passed through
            // unchanged as controlType, and the reply is handled exactly as in the publish branch.
            OkGo.get(AppConstants.BASE_URL+"/2/xddDN/getMyCollectOrBuyVideo")
                    .headers("userID",UserSessionStore.getUserId())
                    .headers("token",UserSessionStore.getToken())
                    .tag(this)
                    .params("start",videoList.size())
                    .params("count",20)
                    .params("controlType",type)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("type-----"+s);
                            //数据解析
                            try {
                                VideolistBean videolistBean=JsonUtils.parseJson(s,VideolistBean.class);
                                if (videolistBean.flag.equals("success")){
                                    showContent();
                                    videoList.addAll(videolistBean.videoList);
                                    if (videoList.size()==videolistBean.allCount){
                                        allLoaded=true;
                                    }

                                    if (adapter==null){
                                        adapter=new VideoAdapter();
                                        recyclerView.setAdapter(adapter);
                                    }else{
                                        adapter.notifyDataSetChanged();
                                    }

                                    if (videoList.size()==0){
                                        showNoData();
                                    }
                                }else{
                                    showNoData();
                                    ToastUtils.showToast(videolistBean.message);
                                }
                            }catch (Exception e){
                                ToastUtils.showToast("数据异常");
                                showNoData();
                            }
                            //请求结束
                            AppUtils.setViewVisible(loadingLayout, false);
                            loadingMore = false;
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            ToastUtils.showToast("网络异常");
                            showNoNet();
                            AppUtils.setViewVisible(loadingLayout, false);
                            refreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    /**
     * Shows only the no-network view. Each call sets a new click listener on the same retry view,
     * replacing the previous one. Retrying shows the overlay, empties the list so start is 0
     * again, and reloads.
     */
    private void showNoNet() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);

        View refreshView = findViewById(R.id.tv_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                allLoaded = false;
                //开始加载
                loadingMore = true;
                loadVideos();
            }
        });
    }

    /**
     * Shows only the no-data view with its fixed message, hiding the list and the no-network view.
     */
    private void showNoData() {
        TextView tvInfo = (TextView) findViewById(R.id.tv_info);
        tvInfo.setText("暂时没有相关视频信息");

        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hides both placeholder views. It is called at the start of each
     * successful page.
     */
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    //视频列表适配器
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        //大图展示
        private final static int CELL_TYPE_BIG = 1;
        //列表底部加载更多
        private final static int CELL_TYPE_FOOTER = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case CELL_TYPE_BIG:
                    View viewBig = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_main_big_img, parent, false);
                    return new VideoViewHolder(viewBig);
                case CELL_TYPE_FOOTER:
                    View viewFooter = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(viewFooter);
                default:
                    return new VideoViewHolder(null);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof VideoViewHolder) {
                ((VideoViewHolder) holder).llAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(MyPublishActivity.this,CourseDetailsActivity.class);
                        intent.putExtra("_id",videoList.get(position)._id);
                        startActivity(intent);
                    }
                });

                // Only the user's own uploads get the delete and edit menu.
                if (type.equals("publish")){
                    ((VideoViewHolder) holder).llAll.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            new ActionSheetDialog(MyPublishActivity.this).builder()
                                    .setCancelable(true)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    // The row object is taken when the item is tapped,
                                                    // and the later removal in the success callback
                                                    // looks it up by that object, not by position.
                                                    final VideoList video=videoList.get(position);
                                                    OkGo.post(AppConstants.BASE_URL+"/2/xddDN/deleteMyVideo")
                                                            .headers("userID",UserSessionStore.getUserId())
                                                            .headers("token",UserSessionStore.getToken())
                                                            .tag(this)
                                                            .params("ID",video._id)
                                                            .execute(new StringCallback() {
                                                                @Override
                                                                public void onSuccess(String s, Call call, Response response) {
                                                                    LogUtils.log("deleteMyVideo-----"+s);
                                                                    //请求结束
                                                                    try {
                                                                        StateBean stateBean=JsonUtils.parseJson(s,StateBean.class);
                                                                        if (stateBean.flag.equals("success")){
                                                                            ToastUtils.showToast("删除成功");
                                                                            // After a "success" flag, the deleted video is removed
                                                                            // locally wherever it sits now and the whole list is
                                                                            // redrawn. Nothing is reloaded from the server.
                                                                            videoList.remove(video);
                                                                            VideoAdapter.this.notifyDataSetChanged();
                                                                        }else{
                                                                            ToastUtils.showToast("删除失败");
                                                                        }
                                                                    }catch (Exception e){
                                                                        ToastUtils.showToast("删除失败");
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(Call call, Response response, Exception e) {
                                                                    ToastUtils.showToast("网络异常");
                                                                }
                                                            });
                                                }
                                            })
                                    .addSheetItem("编辑", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    // The row travels as the serializable "info" extra,
                                                    // with type "edit". Request code 1000 is the one
                                                    // onActivityResult checks to reload the list.
                                                    Intent intent=new Intent(AppUtils.getContext(), PublishVideoActivity.class);
                                                    Bundle bundle=new Bundle();
                                                    bundle.putSerializable("info",videoList.get(position));
                                                    intent.putExtras(bundle);
                                                    intent.putExtra("type","edit");
                                                    startActivityForResult(intent,1000);
                                                }
                                            }).show();

                            // The long press is consumed, so no tap follows on release.
                            return true;
                        }
                    });
                }

                ((VideoViewHolder) holder).nameView.setText(videoList.get(position).title);
                ((VideoViewHolder) holder).timeView.setText(videoList.get(position).createAt);
                ((VideoViewHolder) holder).showCountView.setText(videoList.get(position).browseNum + "");

                // Glide is given the application context, so the image load follows the
                // application's lifecycle rather than this activity's. The ALL disk strategy
                // caches both the source and the resized image.
                Glide.with(AppUtils.getContext()).load(videoList.get(position).imageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(((VideoViewHolder) holder).imageView);
            } else if (holder instanceof FooterViewHolder) {
            }
        }

        @Override
        public int getItemCount() {
            // For example, 20 loaded rows with a request pending report 21 items; the last one is
            // the footer.
            if (loadingMore)
                return videoList.size() + 1;
            else
                return videoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 加载中时最后一个item设置为FooterView
            if (loadingMore) {
                // With 20 rows, position 20 is the footer while loadingMore is true, and there is
                // no position 20 otherwise.
                if (position == videoList.size()) {
                    return CELL_TYPE_FOOTER;
                }
            }
            return CELL_TYPE_BIG;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // This local type is the adapter view type and shadows the activity's list
                        // type field.
                        int type = getItemViewType(position);
                        if (type == CELL_TYPE_FOOTER)
                            return gridLayoutManager.getSpanCount();
                        return 1;
                    }
                });
            }
        }

        /**
         * Looks up the row views from the big-image item layout once, so binding only sets values.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llAll;
            TextView nameView;
            TextView timeView;
            TextView showCountView;

            ImageView imageView;

            public VideoViewHolder(View itemView) {
                super(itemView);
                llAll=(LinearLayout)itemView.findViewById(R.id.ll_all);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                showCountView = (TextView) itemView.findViewById(R.id.tv_show_count);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
            }
        }

        /**
         * Holds the footer layout as it is; onBindViewHolder writes nothing into it.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
