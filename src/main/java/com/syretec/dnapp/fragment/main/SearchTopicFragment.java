/*
 * Shows a paged, pull-to-refresh list of "project" search results for the keyword held by the
 * hosting SearchActivity, together with a loading overlay, an empty view and a network-error view.
 * loadData posts a request whose "start" offset is the current size of the shared projects list,
 * with a count of 20. On success it appends the parsed page and then switches among the content,
 * empty and error views. Scrolling near the end, swipe-to-refresh, the public refresh method and
 * the retry button all lead to loadData, and the isLoadingMore and isAllLoaded flags guard against
 * duplicate or surplus requests. The inner adapter reads the same list and adds a footer row while
 * a page is loading.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.EditTopicActivity;
import com.syretec.dnapp.activity.SearchActivity;
import com.syretec.dnapp.activity.TopicActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.SearchTopicBean;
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

public class SearchTopicFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private SearchTopicAdapter adapter;
    private View noDataView, noNetView;
    /**
     * Set to true around each request and back to false when the request ends. While it is true,
     * the adapter counts one extra footer row and the scroll listener starts no further page.
     */
    private boolean isLoadingMore = false;
    /**
     * Becomes true once the loaded count equals the server's total. This stops scroll-triggered
     * loading until a refresh path resets it.
     */
    private boolean isAllLoaded = false;
    private FrameLayout loadingLayout;
    /**
     * The single list that holds every loaded row. Its size is the next request's start offset,
     * and the adapter indexes it directly.
     */
    private ArrayList<SearchTopicBean.ProjectList> projects = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The loading overlay is shown at once and stays up until a request callback hides it.
        rootView = inflater.inflate(R.layout.fragment_main_topic, null);
        loadingLayout = rootView.findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, true);
        TextView addTopicText = rootView.findViewById(R.id.tv_add_topic);
        addTopicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditTopicActivity.class);
                startActivity(intent);
            }
        });
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);
        // Starts the next page once the last visible position is within two rows of the end. With
        // 20 rows loaded, lastVisible 18 gives 20 < 21, so a load begins; lastVisible 17 gives 20
        // < 20, so it does not.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int total = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (!isLoadingMore && total < (lastVisible + 3) && !isAllLoaded) {
                    loadData();
                    // The flag blocks the many further onScrolled events of the same fling.
                    // Notifying the adapter lets getItemCount add the footer row.
                    isLoadingMore = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list must be emptied before loadData, because its size becomes the "start"
                // offset. Clearing first restarts paging at 0. A page still pending would land in
                // the cleared list, so it is dropped.
                OkGo.getInstance().cancelTag(SearchTopicFragment.this);
                projects.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isAllLoaded = false;
                isLoadingMore = true;
                loadData();
            }
        });
        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        return rootView;
    }

    /**
     * Restarts the search from offset 0 with the overlay shown. loadData reads the keyword from
     * the activity again, so a changed keyword takes effect here.
     */
    public void refresh() {
        AppUtils.setViewVisible(loadingLayout, true);
        // A page still pending, perhaps for the former keyword, would land in the cleared list.
        OkGo.getInstance().cancelTag(this);
        projects.clear();
        isAllLoaded = false;
        isLoadingMore = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadData();
    }

    private void loadData() {
        // The keyword is read from the host on every call, so this fragment must be attached to a
        // SearchActivity for the cast to succeed.
        String keyword = ((SearchActivity) getActivity()).keyword;
        // Tagging the request with this fragment lets cancelTag in the refresh paths drop it. The
        // start offset is projects.size(): after two full pages of 20 it is 40, and after a clear
        // it is 0.
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/search")
                .tag(this)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .params("searchType", "project")
                .params("start", projects.size()).params("count", 20)
                .params("content", keyword)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("topic---" + s);
                            SearchTopicBean searchTopicBean = JsonUtils.fromJson(s, SearchTopicBean.class);
                            // Rows are appended only when the flag is "success". Any other flag
                            // shows the server's message and leaves the list as it was. A parse
                            // failure or an absent field falls into the catch and shows a generic
                            // data-error toast.
                            if (searchTopicBean.flag.equals("success")) {
                                projects.addAll(searchTopicBean.projectList);
                                //判断是否加载完所有视频
                                if (projects.size() == searchTopicBean.total) {
                                    isAllLoaded = true;
                                } else {
                                    isAllLoaded = false;
                                }
                                // The adapter is created on the first successful page; later pages
                                // only notify it of the change.
                                if (adapter == null) {
                                    adapter = new SearchTopicAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                ToastUtils.showToast(searchTopicBean.message);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Runs after a good response and after a parse failure alike. An empty
                        // list shows the no-data view, otherwise the content. The overlay, the
                        // loading flag and the refresh spinner are then all reset, so scrolling
                        // may start the next page.
                        if (projects.size() == 0) {
                            showEmpty();
                        } else {
                            showContent();
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        // With nothing loaded, a failure shows the network-error view with its
                        // retry; pages already loaded stay on screen.
                        if (projects.size() == 0) {
                            showNetError();
                        } else {
                            showContent();
                        }
                        AppUtils.setViewVisible(loadingLayout, false);
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Hides the list and the empty view. The retry button's listener is set again each time this
     * view is shown. Retry clears the list so that the reload starts again at offset 0.
     */
    private void showNetError() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projects.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                isAllLoaded = false;
                isLoadingMore = true;
                loadData();
            }
        });
    }

    /**
     * Hides the list and the error view and shows the no-data panel with its message.
     */
    private void showEmpty() {
        TextView emptyText = rootView.findViewById(R.id.tv_info);
        emptyText.setText("暂时没有相关视频信息");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hides both status views. Rows already loaded remain whatever the last
     * request did.
     */
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Uses two view types: 1 for a project row and 2 for the footer. The footer sits at index
     * projects.size() and exists only while isLoadingMore is true.
     */
    private class SearchTopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_topic, parent, false);
                    return new ProjectViewHolder(view);
                case 2:
                    View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(footerView);
                default:
                    return new ProjectViewHolder(null);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ProjectViewHolder) {
                ProjectViewHolder projectHolder = (ProjectViewHolder) holder;
                // The project is captured when the row is bound, so the click opens the project
                // the row shows, even once a refresh has cleared the list.
                final SearchTopicBean.ProjectList project = projects.get(position);
                projectHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), TopicActivity.class);
                        intent.putExtra("_id", project.projectID);
                        startActivity(intent);
                    }
                });
                // Each text comes straight from the bean at this position. The lesson count is the
                // size of projectVideoArr, so 12 videos give "共12课".
                projectHolder.nameText.setText(projects.get(position).projectTitle);

                projectHolder.priceText.setText(projects.get(position).discountAfterPrice);
                projectHolder.gradeText.setText(projects.get(position).projectGrade);
                projectHolder.courseText.setText(projects.get(position).projectSubjects);
                projectHolder.countText.setText("共" + projects.get(position).projectVideoArr.size() + "课");
                // The avatar is loaded through the application context with full disk caching and
                // no transition animation.
                Glide.with(AppUtils.getContext()).load(projects.get(position).headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(projectHolder.headerImage);
                projectHolder.teacherText.setText("老师：" + projects.get(position).name);
            } else if (holder instanceof FooterViewHolder) {

            }
        }

        @Override
        public int getItemCount() {
            // With 20 rows loaded and a page pending, this returns 21, and the last item is the
            // footer.
            if (isLoadingMore) {
                return projects.size() + 1;
            } else {
                return projects.size();
            }
        }

        //根据不同的位置返回不同的类型
        @Override
        public int getItemViewType(int position) {
            // Position projects.size() only exists while the extra footer row is counted, so only
            // that position gets type 2.
            if (isLoadingMore) {
                if (position == projects.size()) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }

        /**
         * Looks up each view of a list_main_topic row once, so binding only needs to set values.
         */
        class ProjectViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            TextView countText, nameText, priceText, courseText, gradeText, teacherText;
            CircularImage headerImage;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.ll_all);
                countText = itemView.findViewById(R.id.tv_count);
                nameText = itemView.findViewById(R.id.tv_name);
                priceText = itemView.findViewById(R.id.tv_prize);
                courseText = itemView.findViewById(R.id.tv_course);
                gradeText = itemView.findViewById(R.id.tv_grade);
                teacherText = itemView.findViewById(R.id.tv_teacher_name);
                headerImage = itemView.findViewById(R.id.iv_teacher_header);
            }
        }

        /**
         * Holds the footer layout. Nothing is bound to it, because it only marks that a page is
         * loading.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
