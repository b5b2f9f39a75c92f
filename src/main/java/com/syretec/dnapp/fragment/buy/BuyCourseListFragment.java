/*
 * Loads a paged list of videos from the server, sending controlType "buy" with the session's user
 * ID and token as headers, and shows it in a RecyclerView that asks for 20 more as scrolling nears
 * the end. onCreateView wires scroll paging and pull-to-refresh, then requests the first page.
 * Each response appends to videoList, whose size is the next request's offset, and allLoaded stops
 * paging once that size matches allCount. The scroll listener, adapter and callbacks share
 * loadingMore, which blocks overlapping page requests and adds a footer row. showContent,
 * showNoData and showNoNet pick which of the list, empty and error panels is visible.
 */
package com.syretec.dnapp.fragment.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.bean.VideolistBean;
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

public class BuyCourseListFragment extends Fragment{

    /**
     * Root of the inflated layout; the panel methods find tv_refresh and tv_info through it after
     * onCreateView has run.
     */
    private View rootView;

    private RecyclerView recyclerView;
    private FrameLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;

    private View noNetLayout;
    private View noDataLayout;

    private CourseListAdapter adapter;

    /**
     * True while a page request started by scrolling, refresh or retry is pending; it blocks
     * further scroll-triggered requests and makes the adapter add a footer row. The first load
     * from onCreateView leaves it false, so that load shows the loading overlay instead of a
     * footer.
     */
    private boolean      loadingMore = false;

    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_detail, null);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The overlay stays up until either callback of the first request hides it.
        AppUtils.setViewVisible(loadingLayout,true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // A load starts when the last visible position is within two rows of the end: with
                // 20 rows, lastItem 18 gives 20 < 21 and loads, while lastItem 17 gives 20 < 20
                // and does not.
                int total = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && total < lastItem + 3) {
                    if (!allLoaded) {
                        // loadVideos reads "start" from videoList.size() before any footer exists;
                        // setting loadingMore and notifying afterwards makes getItemCount add the
                        // footer row.
                        loadVideos();
                        loadingMore = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list must be emptied first because "start" is taken from videoList.size().
                // Clearing it makes the refresh fetch from offset 0.
                // A page still pending would land in the cleared list, so it is cancelled.
                OkGo.getInstance().cancelTag(BuyCourseListFragment.this);
                videoList.clear();
                allLoaded = false;
                loadingMore = true;
                // The rows shown go with the list, before a scroll binds them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadVideos();

            }
        });
        noDataLayout = rootView.findViewById(R.id.rl_nodata);
        noNetLayout = rootView.findViewById(R.id.rl_nonet);
        // First page at offset 0; the adapter is created only when a page succeeds, so until then
        // the RecyclerView has none.
        loadVideos();
        return rootView;
    }

    /**
     * Set once the loaded count equals the server's allCount, which stops the scroll listener from
     * asking for more; refresh and retry reset it.
     */
    private boolean allLoaded = false;
    /**
     * Items of every page loaded so far, in server order; its size is the "start" offset of the
     * next request, and adapter positions index straight into it.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();

    private void loadVideos(){
        // Tagging the request with this fragment is what lets onRefresh cancel it. Each call asks
        // for 20 items after those already held: with 40 loaded it sends start=40 and count=20.
        OkGo.get(AppConstants.BASE_URL+"/2/xddDN/getMyCollectOrBuyVideo")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token",UserSessionStore.getToken())
                .tag(this)
                .params("start",videoList.size())
                .params("count", 20)
                .params("controlType","buy")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("type-----"+s);
                        try {
                            VideolistBean videolistBean = JsonUtils.fromJson(s,VideolistBean.class);
                            // Any exception from parsing or from reading the bean lands in the
                            // catch below, which shows the empty panel.
                            if(videolistBean.flag.equals("success")){
                                showContent();
                                videoList.addAll(videolistBean.videoList);
                                // Exact equality ends paging: with allCount 45, pages of 20, 20
                                // and 5 bring the size to 45 and set allLoaded. An empty result
                                // with allCount 0 also matches, so no further page is requested.
                                if(videoList.size() == videolistBean.allCount){
                                    allLoaded = true;
                                }
                                // The adapter is attached on the first successful page only; later
                                // pages and refreshes just notify it.
                                if(adapter == null){
                                    adapter = new CourseListAdapter();
                                    recyclerView.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                                // showContent ran above, so an empty success still ends on the
                                // empty panel.
                                if(videoList.size() == 0){
                                    showNoData();
                                }
                            }else{
                                showNoData();
                                ToastUtils.showToast(videolistBean.message);
                            }
                        } catch (Exception e){
                            ToastUtils.showToast("数据异常");
                            showNoData();
                        }
                        // Reached after success, a failure flag and a parse error alike; resetting
                        // loadingMore lets the scroll listener ask for the next page.
                        AppUtils.setViewVisible(loadingLayout,false);
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        showNoNet();
                        AppUtils.setViewVisible(loadingLayout,false);
                        refreshLayout.setRefreshing(false);
                    }
                });

    }
    /**
     * Each call rebinds the retry button, replacing its previous click listener.
     */
    private void showNoNet(){
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cleared list makes the next "start" 0, and loadingMore stays true until the
                // response arrives. The list panel stays hidden until a successful page calls
                // showContent.
                videoList.clear();
                AppUtils.setViewVisible(loadingLayout,true);
                allLoaded = false;
                loadingMore = true;
                loadVideos();
            }
        });
    }
    private void showNoData(){
        ((TextView)rootView.findViewById(R.id.tv_info)).setText("暂时没有相关视频信息");
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noNetLayout.setVisibility(View.GONE);
    }
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.GONE);
    }
    /**
     * Maps videoList onto rows, plus one footer row at the end while loadingMore is set; view type
     * 1 is a video row and 2 the footer.
     */
    private class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // getItemViewType yields only 1 or 2, and these two cases build the matching holder.
            switch (viewType) {
                case 1:
                    View courseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_big_img, parent, false);
                    return new CourseViewHolder(courseView);
                case 2:
                    View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(footerView);
            }
            return new CourseViewHolder(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof CourseViewHolder) {
                CourseViewHolder courseHolder = (CourseViewHolder) holder;
                // The listener keeps the position it was bound with and starts
                // CourseDetailsActivity with that item's _id as the "_id" extra.
                courseHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                        intent.putExtra("_id",videoList.get(position)._id);
                        startActivity(intent);
                    }
                });
                courseHolder.nameText.setText(videoList.get(position).title);
                courseHolder.timeText.setText(videoList.get(position).createAt);
                // Appending "" builds a String from browseNum, so the CharSequence form of setText
                // is used.
                courseHolder.countText.setText( videoList.get(position).browseNum+"");
                // Glide loads the item's image without its transition animation and keeps both
                // source and transformed images in the disk cache.
                Glide.with(AppUtils.getContext())
                        .load(videoList.get(position).imageUrl)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(courseHolder.imageView);
            } else if (holder instanceof FooterViewHolder) {
                // the footer has nothing to bind
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer while loading: 20 videos with loadingMore set give 21
            // rows, position 20 being the footer.
            return loadingMore ? videoList.size() + 1 : videoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the slot just past the last video is the footer, and only while loadingMore
            // holds.
            return loadingMore && position == videoList.size() ? 2 : 1;
        }

        class CourseViewHolder extends RecyclerView.ViewHolder{
             LinearLayout itemLayout;
             TextView nameText;
             TextView timeText;
             TextView countText;
             ImageView imageView;

            /**
             * Finds the row's views once, so each bind only sets their contents.
             */
            public CourseViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                countText = (TextView) itemView.findViewById(R.id.tv_show_count);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View view) {
                super(view);
            }
        }
    }
}
