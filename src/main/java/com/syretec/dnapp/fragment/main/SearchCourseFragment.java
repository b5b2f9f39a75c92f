/*
 * Searches videos for the host SearchActivity's keyword and shows them as a paged list with
 * pull-to-refresh, endless scrolling, an empty view and a network-error view. Every request goes
 * through loadData, which asks for 20 rows starting at the current list size. Clearing videoList
 * before a call therefore restarts from the first page, and leaving it intact appends the next
 * page. The flags loadingMore and noMoreData are shared by the scroll listener, the refresh paths
 * and the adapter. loadingMore blocks a second concurrent page and adds a footer row, and
 * noMoreData stops paging once the server's total is reached. The host activity must be a
 * SearchActivity, because loadData casts to it.
 */
package com.syretec.dnapp.fragment.main;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.SearchActivity;
import com.syretec.dnapp.activity.login.LoginWithYzmActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.SearchCourseBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class SearchCourseFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * True while a page request is out. It keeps the scroll listener from sending another request
     * and makes the adapter report one extra footer row. Both response callbacks set it back to
     * false.
     */
    private boolean loadingMore = false;
    /**
     * Set once the list holds as many rows as the server's total. A swipe, refresh() or the retry
     * button clears it.
     */
    private boolean noMoreData = false;
    private FrameLayout loadingLayout;
    /**
     * Backing list of the adapter. Its size doubles as the start offset of the next request.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    /**
     * Created on the first successful response, so it is null until then. Later responses only
     * notify it.
     */
    private CourseAdapter adapter;
    private View noDataView;
    private View noNetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_detail, null);

        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);

        // Prefetch fires when the last visible position reaches itemCount - 2. With 20 rows and no
        // footer, position 18 gives 20 < 21 and loads, while position 17 gives 20 < 20 and does
        // not.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int itemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && (itemCount < (lastVisibleItemPosition + 3))) {
                    if (!noMoreData) {
                        loadData();
                        // loadData only queues an asynchronous request. Raising the flag and then
                        // notifying makes the adapter re-read getItemCount, which now counts the
                        // footer row.
                        loadingMore = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes the next request ask for start = 0 and replace the results
                // rather than append to them. A page still pending would land in the cleared list,
                // so it is dropped.
                OkGo.getInstance().cancelTag(SearchCourseFragment.this);
                videoList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                noMoreData = false;
                // Raised so that scrolling during the reload cannot send a second request at
                // offset 0. It also gives the emptied adapter a footer row.
                loadingMore = true;
                loadData();
            }
        });

        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        return rootView;
    }

    /**
     * Public entry point that restarts the search from the first row behind the loading overlay.
     * Both response callbacks hide that overlay again.
     */
    public void refresh() {
        AppUtils.setViewVisible(loadingLayout, true);
        // A page still pending, perhaps for the former keyword, would land in the cleared list.
        OkGo.getInstance().cancelTag(this);
        videoList.clear();
        noMoreData = false;
        // Raised before notifying, so an existing adapter shows only the footer row while the
        // first page loads. Before the first success there is no adapter to notify.
        loadingMore = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadData();
    }

    /**
     * Sends one page request for the keyword, read fresh from the host on each call, with the
     * session's user id and token as headers. Tagging with the fragment lets cancelTag drop these
     * requests.
     */
    private void loadData() {
        String keyword = ((SearchActivity) getActivity()).keyword;
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/search").tag(this)
                .headers("userID", UserSessionStore.getUserId()).headers("token", UserSessionStore.getToken())
                .params("searchType", "video").params("start", videoList.size()).params("count", 20)
                .params("content", keyword).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.print("search---" + s);
                    SearchCourseBean bean = JsonUtils.parse(s, SearchCourseBean.class);
                    // Any flag other than "success" keeps the list as it was and shows the
                    // server's message instead.
                    if (bean.flag.equals("success")) {
                        videoList.addAll(bean.list);
                        // Paging ends when the accumulated size equals the total. With a total of
                        // 45, the pages bring the size to 20, 40 and then 45, and only the third
                        // sets noMoreData.
                        if (videoList.size() == bean.total) {
                            noMoreData = true;
                        } else {
                            noMoreData = false;
                        }
                        // On the first page, setAdapter attaches an adapter that reads the already
                        // filled list. Later pages need only a notify.
                        if (adapter == null) {
                            adapter = new CourseAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtils.showToast(bean.message);
                        // An expired token clears the stored session, closes the search screen and
                        // opens the login screen.
                        if (bean.message.equals("tokenOutDate")) {
                            UserSessionStore.clearUserInfo();
                            getActivity().finish();
                            startActivity(new Intent(AppUtils.getContext(), LoginWithYzmActivity.class));
                        }
                    }
                } catch (Exception e) {
                    // Parse errors, and exceptions thrown inside the branches above, end here. The
                    // view state below is still updated afterwards.
                    ToastUtils.showToast("数据异常");
                }
                // Runs after every success callback, including server errors and parse failures.
                // It resets the overlay, loadingMore and the swipe spinner whatever the response
                // held.
                if (videoList.size() == 0) {
                    showEmpty();
                } else {
                    showList();
                }
                AppUtils.setViewVisible(loadingLayout, false);
                loadingMore = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                ToastUtils.showToast("网络异常");
                // Nothing loaded shows the network-error view with its retry; loaded rows stay.
                if (videoList.size() == 0) {
                    showNetError();
                } else {
                    showList();
                }
                AppUtils.setViewVisible(loadingLayout, false);
                loadingMore = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Replaces the list with the network-error view. The retry listener is assigned again on each
     * call and restarts paging from the first row behind the loading overlay.
     */
    private void showNetError() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                noMoreData = false;
                loadingMore = true;
                loadData();
            }
        });
    }

    /**
     * Shown when a response leaves the list empty.
     */
    private void showEmpty() {
        ((TextView) rootView.findViewById(R.id.tv_info)).setText("暂时没有相关视频信息");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Each of the three show methods leaves exactly one of the list, empty and error views
     * visible.
     */
    private void showList() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Renders videoList as type 1 rows. While loadingMore is set, it adds one type 2 footer after
     * the last video.
     */
    private class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_commend, parent, false);
                    return new CourseViewHolder(view);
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
                // The item is captured at bind time, so the click opens the video the row shows,
                // even once a refresh has cleared the list.
                final VideoList video = videoList.get(position);
                courseHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                        intent.putExtra("_id", video._id);
                        startActivity(intent);
                    }
                });
                // Each field is read from the list at the bound position. Price and counts become
                // text by concatenation with an empty string.
                courseHolder.nameView.setText(videoList.get(position).title);
                courseHolder.priceView.setText(videoList.get(position).price + "");
                courseHolder.collectCountView.setText(videoList.get(position).collectionNum + "");
                courseHolder.showCountView.setText(videoList.get(position).browseNum + "");
                courseHolder.buyCountView.setText(videoList.get(position).peopleBuy + "人已购买");
                Glide.with(AppUtils.getContext()).load(videoList.get(position).imageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(courseHolder.coverView);
                // The teacher avatar and name are set only when the video carries userInfo.
                if (videoList.get(position).userInfo != null) {
                    Glide.with(AppUtils.getContext()).load(videoList.get(position).userInfo.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(courseHolder.teacherHeaderView);
                    courseHolder.teacherNameView.setText("老师：" + videoList.get(position).userInfo.name);
                }
            } else if (holder instanceof FooterViewHolder) {
                // nothing to bind for the footer
            }
        }

        @Override
        public int getItemCount() {
            // Example: 20 videos with a page pending gives 21 items, and the footer sits at
            // position 20.
            if (loadingMore) {
                return videoList.size() + 1;
            } else {
                return videoList.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer index is videoList.size(), one past the last video. Every other position
            // is a course row.
            if (loadingMore) {
                if (position == videoList.size()) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }

        class CourseViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            ImageView coverView;
            TextView nameView;
            TextView priceView;
            TextView collectCountView;
            TextView showCountView;
            TextView buyCountView;
            TextView teacherNameView;
            CircularImage teacherHeaderView;

            public CourseViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                priceView = (TextView) itemView.findViewById(R.id.tv_prize);
                collectCountView = (TextView) itemView.findViewById(R.id.tv_collect_count);
                showCountView = (TextView) itemView.findViewById(R.id.tv_show_count);
                buyCountView = (TextView) itemView.findViewById(R.id.tv_buy_count);
                coverView = (ImageView) itemView.findViewById(R.id.iv_img);
                teacherNameView = (TextView) itemView.findViewById(R.id.tv_teacher_name);
                teacherHeaderView = (CircularImage) itemView.findViewById(R.id.iv_teacher_header);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

    }
}
