/*
 * Shows one home-page tab's video list for the category passed to newInstance, loading 20 items at
 * a time. loadData() sends the category, the stored grade, a recommended flag and the offset
 * videoList.size(). It adds each successful page to the list, then shows the content or the
 * no-data view depending on whether the list is empty. The scroll listener, swipe-to-refresh,
 * refresh() and the no-network retry all call loadData(), gated by isLoadingMore and isLoadedAll,
 * which the adapter also reads to add a footer row. A "tokenOutDate" server message clears the
 * stored session and opens the login screen.
 */
package com.syretec.dnapp.fragment.main;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.login.MVPLoginActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.bean.VideolistBean;
import com.syretec.dnapp.event.HomeListRefreshEvent;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainItemsFragment extends Fragment{
    private View rootView;
    /**
     * Read from the "name" argument in onCreateView. It is sent as the subjects parameter and
     * decides the recommended flag.
     */
    private String category;
    /**
     * True while a page request is outstanding. It blocks scroll-triggered loads and adds the
     * footer row in the adapter.
     */
    private boolean isLoadingMore = false;
    /**
     * Recomputed on every successful page from the list size and the server's allCount. Reloads
     * reset it to false.
     */
    private boolean isLoadedAll = false;
    /**
     * Every page loaded so far. Its size is the start offset of the next request, so clearing it
     * restarts paging at 0.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private MainItemsAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout loadingView;

    private View noNetView2;
    private SwipeRefreshLayout refreshLayout;
    private View noNetView;
    private View noDataView;
    /**
     * loadData() sets this from category before every request, so the initial value is always
     * replaced before it is sent.
     */
    private String recommendFlag = "yes";

    /**
     * Stores the tab's category under the "name" argument, which onCreateView reads back.
     */
    public static MainItemsFragment newInstance(String text) {

        MainItemsFragment fragment = new MainItemsFragment();
        Bundle args = new Bundle();
        args.putString("name", text);
        LogUtils.log("text-----"+text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so HomeListRefreshEvent only reaches a
        // fragment whose views exist.
        EventBus.getDefault().register(this);
        rootView = inflater.inflate(R.layout.fragment_main_detail, null);
        if (getArguments() != null) {
            category = getArguments().getString("name");
        }

        loadingView = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The overlay stays up until the first response or error is handled.
        AppUtils.setViewVisible(loadingView, true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Example: with 20 items loaded and no footer, reaching last visible position 18
                // gives 20 < 21 and requests offset 20. At position 17 nothing is requested.
                if (!isLoadingMore && (totalItemCount < (lastVisibleItem + 3))) {
                    if (!isLoadedAll) {
                        LogUtils.log(category+"----111");
                        loadData();
                        isLoadingMore = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes the next request start at offset 0. A page still pending
                // would land in the cleared list, so it is dropped.
                OkGo.getInstance().cancelTag(MainItemsFragment.this);
                videoList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isLoadedAll = false;
                isLoadingMore = true;
                loadData();
            }
        });

        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        LogUtils.log(category+"----222");
        // The list is empty here, so the first request starts at offset 0.
        loadData();
        return rootView;
    }

    /**
     * Puts the list back on screen before reloading, so a reload started from the no-data or
     * no-network view shows the list area with the overlay over it right away.
     */
    public void refresh() {
        refreshLayout.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        AppUtils.setViewVisible(loadingView, true);
        // A page still pending would land in the cleared list.
        OkGo.getInstance().cancelTag(this);
        videoList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        isLoadedAll = false;
        isLoadingMore = true;
        LogUtils.log("lllllllllll");
        loadData();
    }

    /**
     * Example: the tab named "推荐" sends recommended=yes, and any other tab sends no. The flag is
     * recomputed here so that every page of a tab sends the same value.
     */
    private void loadData() {
        if(category.equals("推荐")){
            recommendFlag="yes";
        }else{
            recommendFlag="no";
        }
        // The grade comes from preferences on each call, so a grade changed elsewhere applies to
        // the next page or reload.
        LogUtils.log("grade---"+PreferenceHelper.getString("NOW_GRADE"));
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getHomeVideoDate")
                .tag(this)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .params("grade", PreferenceHelper.getString("NOW_GRADE"))
                .params("subjects", category)
                .params("recommended", recommendFlag)
                .params("start",videoList.size())
                .params("count",20)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s,call,response);
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        try {
                            LogUtils.log("getHomeDate---" + s);

                            VideolistBean videolistBean = JsonUtils.fromJson(s, VideolistBean.class);
                            if(videolistBean.flag.equals("success")){
                                // Example: allCount 30 with pages of 20 and 10 gives 30 == 30,
                                // which marks the list complete. The else branch lets a later
                                // count mismatch enable paging again.
                                videoList.addAll(videolistBean.videoList);
                                if(videoList.size()==videolistBean.allCount){
                                    isLoadedAll = true;
                                }else{
                                    isLoadedAll = false;
                                }
                                // The first successful page attaches the adapter; later pages only
                                // notify it.
                                if(adapter==null){
                                    adapter = new MainItemsAdapter();
                                    recyclerView.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                            }else{
                                ToastUtils.showToast(videolistBean.message);
                                // A "tokenOutDate" message ends the session: the stored user info
                                // is cleared, the host activity finishes and the login screen
                                // starts.
                                if(videolistBean.message.equals("tokenOutDate")){
                                    UserSessionStore.clearUserInfo();
                                    getActivity().finish();
                                    Intent intent = new Intent(AppUtils.getContext(), MVPLoginActivity.class);
                                    startActivity(intent);
                                }

                            }

                        }catch (Exception e){
                            ToastUtils.showToast("数据异常");
                        }
                        // The view is chosen from the list size after every parsed response. A
                        // failed later page keeps the rows already shown, and an empty list shows
                        // no data.
                        if (videoList.size() == 0) {
                            showNoData();
                        }else {
                            showContent();
                        }
                        AppUtils.setViewVisible(loadingView, false);
                        // These three lines end the loading state whatever the response was, so
                        // scrolling can ask again.
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        // An empty list shows the no-network view with its retry; otherwise the
                        // current rows stay.
                        if (videoList.size() == 0) {
                            showNoNet();
                        }else {
                            showContent();
                        }
                        AppUtils.setViewVisible(loadingView, false);
                        // No page was added, so clearing the flag lets a later scroll retry the
                        // same offset.
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }



    /**
     * Hides the list and the no-data view and shows the no-network view. It binds the retry link,
     * which clears the list so the reload starts at offset 0.
     */
    private void showNoNet() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        View refreshText = rootView.findViewById(R.id.tv_refresh);
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoList.clear();
                AppUtils.setViewVisible(loadingView, true);
                isLoadedAll = false;
                isLoadingMore = true;
                loadData();
            }
        });
    }

    /**
     * Sets the empty-state text, then hides the list and the no-network view.
     */
    private void showNoData() {
        TextView infoText = (TextView) rootView.findViewById(R.id.tv_info);
        infoText.setText("暂时没有相关视频信息");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Brings back the list and hides both empty-state views.
     */
    private void showContent(){
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each HomeListRefreshEvent reloads this tab from offset 0 through refresh().
     */
    @Subscribe
    public void onEventMainThread(HomeListRefreshEvent event) {
        refresh();
    }

    /**
     * Renders videoList, plus one footer at position videoList.size() while isLoadingMore is true.
     * Type 1 is a video row and type 2 is the footer.
     */
    private class MainItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            switch (viewType) {
                case 1:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main, parent, false);
                    vh = new MainItemsItemHolder(itemView);
                    break;
                case 2:
                    View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    vh = new MainItemsFooterHolder(footerView);
                    break;
                default:
                    // getItemViewType only returns 1 or 2, so this branch is not reached.
                    vh = new MainItemsItemHolder(null);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof MainItemsAdapter.MainItemsItemHolder) {
                MainItemsItemHolder vh = (MainItemsItemHolder) holder;
                // The row opens the video it shows, even once a refresh has cleared the list.
                final VideoList video = videoList.get(position);
                vh.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                        intent.putExtra("_id", video._id);
                        startActivity(intent);
                    }
                });
                vh.nameText.setText(videoList.get(position).title);
                // The price is shown as a bare number, with no currency sign.
                vh.priceText.setText("" + videoList.get(position).price);

                vh.collectCountText.setText("" + videoList.get(position).collectionNum);
                vh.showCountText.setText("" + videoList.get(position).browseNum);
                // The buy count is followed by a fixed suffix string.
                vh.buyCountText.setText( videoList.get(position).peopleBuy + "人已购买");

                Glide.with(AppUtils.getContext()).load(videoList.get(position).imageUrl).dontAnimate().diskCacheStrategy(com.bumptech.glide.load.engine
                        .DiskCacheStrategy.ALL).into(vh.coverImage);
            } else if (holder instanceof MainItemsAdapter.MainItemsFooterHolder) {

            }
        }

        @Override
        public int getItemCount() {
            // The footer counts as one extra row only while isLoadingMore is true.
            return isLoadingMore ? videoList.size() + 1 : videoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoadingMore && position == videoList.size()) //footer view的type
                return 2;
            else
                return 1;
        }

        /**
         * The fragment sets a LinearLayoutManager, so this only takes effect under a
         * GridLayoutManager. There the footer spans the whole row.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int type = getItemViewType(position);
                        if (type == 2)
                            return gridLayoutManager.getSpanCount();
                        else
                            return 1;
                    }
                });
            }
        }

        /**
         * Looks up the row's views once, so each bind does not search the layout.
         */
        class MainItemsItemHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            TextView nameText;
            TextView priceText;
            TextView collectCountText;
            TextView showCountText;
            TextView buyCountText;
            ImageView coverImage;

            public MainItemsItemHolder(View itemView) {
                super(itemView);
                itemLayout= (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                priceText = (TextView) itemView.findViewById(R.id.tv_prize);
                collectCountText = (TextView) itemView.findViewById(R.id.tv_collect_count);
                showCountText = (TextView) itemView.findViewById(R.id.tv_show_count);
                buyCountText = (TextView) itemView.findViewById(R.id.tv_buy_count);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_img);
            }
        }

        /**
         * The footer layout has no data to bind; it only shows while a page is loading.
         */
        class MainItemsFooterHolder extends RecyclerView.ViewHolder {


            public MainItemsFooterHolder(View itemView) {
                super(itemView);
            }
        }

    }
}
