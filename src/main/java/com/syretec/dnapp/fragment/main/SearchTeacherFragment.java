/*
 * Searches teachers for the host SearchActivity's keyword and lists them with pull-to-refresh,
 * endless scrolling, empty and network-error views, and a follow toggle on each row. loadData
 * requests 20 rows starting at teacherList's size, so clearing the list restarts paging and
 * keeping it appends the next page. loadingMore guards against overlapping page requests, and
 * noMoreData stops paging at the server's total. The adapter adds no footer row, so loadingMore
 * changes no rows. Follow and unfollow responses update the teacher bean's ifFacus string in place
 * and rebind the list.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.EditTopicActivity;
import com.syretec.dnapp.activity.SearchActivity;
import com.syretec.dnapp.activity.TeacherDetailsActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.SearchTeacherBean;
import com.syretec.dnapp.bean.StateBean;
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

public class SearchTeacherFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * True while a page request is out. Only the scroll listener checks it, and both response
     * callbacks reset it.
     */
    private boolean loadingMore = false;
    /**
     * Set when the list size equals the server's total. Cleared by a swipe, refresh() or the retry
     * button.
     */
    private boolean noMoreData = false;
    /**
     * Backing list of the adapter. Its size is also the start offset sent with the next page
     * request.
     */
    private ArrayList<SearchTeacherBean.ProjectList> teacherList = new ArrayList<>();
    /**
     * Stays null until the first successful response creates it.
     */
    private TeacherAdapter adapter;
    private FrameLayout loadingLayout;
    private View noDataView;
    private View noNetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_topic, null);

        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The overlay is visible from creation until a response hides it. In this file the first
        // request comes only from refresh(), the scroll listener, a swipe or the retry button.
        AppUtils.setViewVisible(loadingLayout, true);

        ((TextView) rootView.findViewById(R.id.tv_add_topic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditTopicActivity.class);
                startActivity(intent);
            }
        });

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
                int itemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Fires when the last visible position reaches itemCount - 2. With no footer and
                // 40 teachers loaded, that is position 38.
                if (!loadingMore && (itemCount < (lastVisibleItemPosition + 3))) {
                    if (!noMoreData) {
                        loadData();
                        loadingMore = true;
                        // Only re-reads teacherList. Unlike a footer-based list, this adds no row.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first resets the "start" offset to 0 for the next request. A page still
                // pending would land in the cleared list, so it is dropped.
                OkGo.getInstance().cancelTag(SearchTeacherFragment.this);
                teacherList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                noMoreData = false;
                // Keeps the scroll listener from sending a second offset-0 request while this one
                // is pending.
                loadingMore = true;
                loadData();
            }
        });

        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        return rootView;
    }

    /**
     * Public entry point that restarts paging from the first row behind the loading overlay.
     */
    public void refresh() {
        AppUtils.setViewVisible(loadingLayout, true);
        // A page still pending, perhaps for the former keyword, would land in the cleared list.
        OkGo.getInstance().cancelTag(this);
        teacherList.clear();
        noMoreData = false;
        loadingMore = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadData();
    }

    /**
     * Sends one page request for the keyword, read from the host on each call, with the session's
     * user id and token as headers. The request is tagged with the fragment so cancelTag can drop
     * it.
     */
    private void loadData() {
        String keyword = ((SearchActivity) getActivity()).keyword;
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/search").tag(this)
                .headers("userID", UserSessionStore.getUserId()).headers("token", UserSessionStore.getToken())
                .params("searchType", "teacher").params("start", teacherList.size())
                .params("count", 20).params("content", keyword).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.print("teacher---" + s);
                    SearchTeacherBean bean = JsonUtils.parse(s, SearchTeacherBean.class);
                    if (bean.flag.equals("success")) {
                        teacherList.addAll(bean.list);
                        // With a total of 20, the first page alone sets noMoreData. If a page
                        // comes back empty before the total is reached, the size does not change,
                        // the flag stays false, and the next scroll asks for the same offset
                        // again.
                        if (teacherList.size() == bean.total) {
                            noMoreData = true;
                        } else {
                            noMoreData = false;
                        }
                        if (adapter == null) {
                            adapter = new TeacherAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-success flag keeps the loaded rows and only shows the server's
                        // message.
                        ToastUtils.showToast(bean.message);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                }
                // Runs after every success callback, parse failures included, so the overlay,
                // loadingMore and the swipe spinner are reset.
                if (teacherList.size() == 0) {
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
                if (teacherList.size() == 0) {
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
     * Swaps the list for the network-error view. The retry listener is reassigned on each call and
     * restarts paging behind the loading overlay.
     */
    private void showNetError() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teacherList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                noMoreData = false;
                loadingMore = true;
                loadData();
            }
        });
    }

    /**
     * Shown when a response leaves the list empty. It hides both the list and the error view.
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
     * Every position is a teacher row inflated from list_fans. There is one view type and no
     * footer.
     */
    private class TeacherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fans, parent, false);
            return new TeacherViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof TeacherViewHolder) {
                final TeacherViewHolder teacherHolder = (TeacherViewHolder) holder;
                Glide.with(AppUtils.getContext()).load(teacherList.get(position).headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(teacherHolder.headerView);
                // The row's listeners and replies act on the teacher it shows, even once a refresh
                // has cleared the list.
                final SearchTeacherBean.ProjectList teacher = teacherList.get(position);
                teacherHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), TeacherDetailsActivity.class);
                        intent.putExtra("userId", teacher.userID);
                        startActivity(intent);
                    }
                });
                // ifFacus is compared as the string "true". Any other value, including "false",
                // shows the follow label.
                if (teacherList.get(position).ifFacus.equals("true")) {
                    teacherHolder.followButton.setText("取消关注");
                } else {
                    teacherHolder.followButton.setText("+关注");
                }
                teacherHolder.nameView.setText("授课老师：" + teacherList.get(position).name);
                // The branch is chosen at tap time from the teacher's current ifFacus, so repeated
                // taps alternate between the unfollow and follow endpoints as responses come back.
                teacherHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (teacher.ifFacus.equals("true")) {
                            // The tag here is this click listener, not the fragment, so the
                            // fragment's cancelTag calls leave follow requests running.
                            OkGo.post(AppConstants.BASE_URL + "/2/xddDN/cancelFocusOn").headers("userID", UserSessionStore.getUserId())
                                    .headers("token", UserSessionStore.getToken()).tag(this).params("otherUserID", teacher.userID)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            LogUtils.print("guanzhu-----" + s);
                                            try {
                                                StateBean bean = JsonUtils.parse(s, StateBean.class);
                                                // Only a success flag changes state. The holder's
                                                // label flips at once and ifFacus is updated in the
                                                // bean. notifyDataSetChanged then rebinds every row
                                                // from the beans, so labels match even if the holder
                                                // now shows another teacher.
                                                if (bean.flag.equals("success")) {
                                                    ToastUtils.showToast("取消关注成功");
                                                    teacherHolder.followButton.setText("+关注");
                                                    teacher.ifFacus = "false";
                                                    notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                                ToastUtils.showToast("取消关注失败");
                                            }
                                        }

                                        @Override
                                        public void onError(Call call, Response response, Exception e) {
                                            ToastUtils.showToast("取消关注失败");
                                        }
                                    });
                        } else {
                            OkGo.post(AppConstants.BASE_URL + "/2/xddDN/focusOn").headers("userID", UserSessionStore.getUserId())
                                    .headers("token", UserSessionStore.getToken()).tag(this).params("otherUserID", teacher.userID)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            LogUtils.print("guanzhu-----" + s);
                                            try {
                                                StateBean bean = JsonUtils.parse(s, StateBean.class);
                                                // Mirror of the unfollow path with labels and values
                                                // reversed: success sets ifFacus to "true" and
                                                // rebinds the list.
                                                if (bean.flag.equals("success")) {
                                                    ToastUtils.showToast("关注成功");
                                                    teacherHolder.followButton.setText("取消关注");
                                                    teacher.ifFacus = "true";
                                                    notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                                ToastUtils.showToast("关注失败");
                                            }
                                        }

                                        @Override
                                        public void onError(Call call, Response response, Exception e) {
                                            ToastUtils.showToast("关注失败");
                                        }
                                    });
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The row count equals the teacher count. loadingMore adds nothing here.
            return teacherList.size();
        }

        class TeacherViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            CircularImage headerView;
            TextView nameView;
            /**
             * A TextView acting as the follow toggle. Its text is set both at bind time and when a
             * follow response succeeds.
             */
            TextView followButton;


            public TeacherViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                headerView = (CircularImage) itemView.findViewById(R.id.iv_teacher_header);
                nameView = (TextView) itemView.findViewById(R.id.tv_teacher_name);
                followButton = (TextView) itemView.findViewById(R.id.tv_is_guanzhu);
            }
        }
    }
}
