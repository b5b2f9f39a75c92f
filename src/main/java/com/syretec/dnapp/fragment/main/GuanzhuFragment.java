/*
 * Shows the signed-in user's followed videos as a list that loads 20 items at a time. Each request
 * starts at the current size of videoList, and each successful page is added to the end of that
 * same list. The scroll listener, swipe-to-refresh, refresh() and the retry link all call
 * loadData(). The flags isLoadingMore and isLoadedAll decide whether another page may be
 * requested, and the adapter reads them to add a footer row. Requests are tagged with the
 * fragment, so a reload can cancel a pending page before clearing the list.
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
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.VideoGuanlistBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.event.FocusChangedEvent;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GuanzhuFragment extends Fragment {

    private View rootView;
    /**
     * True while a page request is outstanding. It blocks further loads from scrolling, and while
     * it is set the adapter shows one footer row after the last video.
     */
    private boolean isLoadingMore = false;
    /**
     * Set once the list size equals the server's allCount. It stops the scroll listener from
     * asking for more pages until a reload resets it.
     */
    private boolean isLoadedAll = false;
    /**
     * Holds every page loaded so far, in server order. Its size is also the start offset of the
     * next request, so clearing it means the next load starts again from 0.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FrameLayout loadingView;
    private SwipeRefreshLayout refreshLayout;
    private View noNetView;
    private View noDataView;
    /**
     * Created by the first successful response, not in onCreateView, so it stays null until then.
     * The reload paths check for null before notifying it.
     */
    private GuanzhuAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so FocusChangedEvent only reaches a
        // fragment whose views exist.
        EventBus.getDefault().register(this);
        rootView = inflater.inflate(R.layout.activity_my_guanzhu, null);
        loadingView = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until the first response has been handled.
        AppUtils.setViewVisible(loadingView, true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);

        recyclerView.addOnScrollListener(new RecyclerView
                .OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Example: with 20 items loaded and no footer, totalItemCount is 20. Reaching last
                // visible position 18 gives 20 < 21, which requests the next page at offset 20. At
                // position 17, 20 < 20 is false and nothing is requested.
                if (!isLoadingMore && (totalItemCount < (lastVisibleItem + 3))) {
                    if (!isLoadedAll) {
                        loadData();
                        // Raising the flag makes getItemCount add the footer row, and the notify
                        // call lets the RecyclerView draw it.
                        isLoadingMore = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first resets the start offset to 0, so the new response replaces the
                // list instead of appending to it. A page still pending would land in the cleared
                // list, so it is cancelled.
                OkGo.getInstance().cancelTag(GuanzhuFragment.this);
                videoList.clear();
                isLoadedAll = false;
                isLoadingMore = true;
                // The rows shown go with the list, before a scroll binds them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        });

        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        // The list is empty here, so this first request starts at offset 0.
        loadData();
        return rootView;
    }

    /**
     * Full reload from offset 0 with the loading overlay shown. It is reached through
     * FocusChangedEvent.
     */
    public void refresh() {
        AppUtils.setViewVisible(loadingView, true);
        // A page still pending would land in the cleared list and could mark it loaded in full.
        OkGo.getInstance().cancelTag(this);
        videoList.clear();
        isLoadedAll = false;
        isLoadingMore = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadData();
    }

    /**
     * Fetches one page of up to 20 followed videos, starting at videoList.size(), using the stored
     * user id and token as headers. The response then decides whether the content, no-data or
     * no-network view is shown.
     */
    private void loadData() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyFocusVideo")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("start", videoList.size())
                .params("count", 20)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        LogUtils.log("collect-----" + s);
                        try {
                            VideoGuanlistBean videoGuanlistBean = JsonUtils.fromJson(s, VideoGuanlistBean.class);
                            // Only a "success" flag counts as data; any other flag shows the
                            // no-data view with the server's message. A body that cannot be
                            // parsed, or that has no flag, throws into the catch below.
                            if (videoGuanlistBean.flag.equals("success")) {
                                showContent();
                                videoList.addAll(videoGuanlistBean.list);
                                // Example: allCount 45 with pages of 20, 20 and 5 leaves the list
                                // at 45 after the third response, and that stops further paging.
                                if (videoList.size() == videoGuanlistBean.allCount) {
                                    isLoadedAll = true;
                                }
                                // The first successful page attaches the adapter; later pages only
                                // notify it.
                                if (adapter == null) {
                                    adapter = new GuanzhuAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // showContent has already run above, so an empty result is
                                // switched to the no-data view here.
                                if (videoList.size() == 0) {
                                    showNoData();
                                }

                            } else {
                                showNoData();
                                ToastUtils.showToast(videoGuanlistBean.message);
                            }

                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNoData();
                        }
                        // These three lines run after every parsed response: success, server error
                        // and parse failure alike.
                        AppUtils.setViewVisible(loadingView, false);
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        showNoNet();
                        AppUtils.setViewVisible(loadingView, false);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Hides the list and the no-data view and shows the no-network view. It also binds the retry
     * link, which clears the list so the reload starts from offset 0.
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
        infoText.setText("暂时没有相关关注信息");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Brings back the list and hides both empty-state views.
     */
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Any FocusChangedEvent triggers a full reload from offset 0 through refresh().
     */
    @Subscribe
    public void onEventMainThread(FocusChangedEvent event) {
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Renders videoList, plus one footer at position videoList.size() while isLoadingMore is true.
     * View type 1 is a video row and type 2 is the footer.
     */
    private class GuanzhuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_guanzhu, parent, false);
                    viewHolder = new GuanzhuItemHolder(itemView);
                    break;
                case 2:
                    View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    viewHolder = new GuanzhuFooterHolder(footerView);
                    break;
                default:
                    // getItemViewType only returns 1 or 2, so this branch is not reached.
                    viewHolder = new GuanzhuItemHolder(null);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof GuanzhuAdapter.GuanzhuItemHolder) {
                GuanzhuItemHolder vh = (GuanzhuItemHolder) holder;
                // The listener captures the bound position and reads videoList when clicked. The
                // details screen gets that video's _id.
                vh.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                        intent.putExtra("_id", videoList.get(position)._id);
                        startActivity(intent);
                    }
                });
                // When userInfo is null, the avatar and the teacher name are not set in this bind.
                if (videoList.get(position).userInfo != null) {
                    Glide.with(AppUtils.getContext()).load(videoList.get(position).userInfo.headPortrait).dontAnimate().diskCacheStrategy(com.bumptech.glide.load
                            .engine.DiskCacheStrategy.ALL).into(vh.teacherHeader);
                    vh.teacherNameText.setText("老师：" + videoList.get(position).userInfo.name);

                }
                vh.nameText.setText(videoList.get(position).title);

                // The price is shown with a currency sign in front.
                vh.priceText.setText("¥" + videoList.get(position).price);
                vh.dateText.setText(videoList.get(position).createAt);

                Glide.with(AppUtils.getContext()).load(videoList.get(position).imageUrl).dontAnimate().diskCacheStrategy(com.bumptech.glide.load.engine
                        .DiskCacheStrategy.ALL).into(vh.coverImage);
            } else if (holder instanceof GuanzhuAdapter.GuanzhuFooterHolder) {

            }
        }

        @Override
        public int getItemCount() {
            // +1 是要把footer view算上
            return isLoadingMore ? videoList.size() + 1 : videoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoadingMore && position == videoList.size()) //footer view的type
                return 2;
            else
                return 1;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The fragment uses a LinearLayoutManager, so this branch only has an effect under a
            // GridLayoutManager. There the footer takes the full span count, and each video takes
            // one cell.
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
         * Looks up the row's views once, so each bind does not search the layout. Note that
         * dateText is bound to the view with id tv_buy_count.
         */
        class GuanzhuItemHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            TextView nameText;
            TextView priceText;

            TextView dateText;
            ImageView coverImage;
            CircularImage teacherHeader;
            TextView teacherNameText;

            public GuanzhuItemHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                priceText = (TextView) itemView.findViewById(R.id.tv_prize);

                dateText = (TextView) itemView.findViewById(R.id.tv_buy_count);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_img);
                teacherNameText = (TextView) itemView.findViewById(R.id.tv_teacher_name);
                teacherHeader = (CircularImage) itemView.findViewById(R.id.iv_teacher_header);
            }
        }

        /**
         * The footer layout has no data to bind; it is only shown while a page is loading.
         */
        class GuanzhuFooterHolder extends RecyclerView.ViewHolder {


            public GuanzhuFooterHolder(View itemView) {
                super(itemView);
            }
        }



    }
}
