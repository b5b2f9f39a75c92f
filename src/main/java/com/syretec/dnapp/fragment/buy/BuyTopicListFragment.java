/*
 * Loads a paged list of projects from the server, with the session's user ID and token as headers,
 * and shows it in a RecyclerView that asks for 20 more as scrolling nears the end. onCreateView
 * sets up scroll paging and pull-to-refresh, then requests the first page. loadProjects appends
 * each page to projectList, whose size is the next "start" offset, and sets allLoaded once that
 * size equals allCount. The shared loadingMore flag blocks overlapping requests and adds a footer
 * row. After every response the list or empty panel is chosen by whether any items are held, while
 * request errors show the retry panel.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.TopicActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.MainTopicBean;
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

public class BuyTopicListFragment extends Fragment {
    /**
     * Root of the inflated layout; showNoNet and showNoData find tv_refresh and tv_info through it
     * after onCreateView has run.
     */
    private View rootView;

    private RecyclerView recyclerView;
    private FrameLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;

    private View noNetLayout;
    private View noDataLayout;

    private TopicListAdapter adapter;

    /**
     * True while a page request started by scrolling, refresh or retry is pending; it blocks
     * further scroll-triggered requests and makes the adapter add a footer row. The first load
     * leaves it false, so that load uses the overlay instead of a footer.
     */
    private boolean      loadingMore = false;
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
                // 40 rows, lastItem 38 gives 40 < 41 and loads, while lastItem 37 gives 40 < 40
                // and does not.
                int total = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && total < lastItem + 3) {
                    if (!allLoaded) {
                        // loadProjects reads "start" from projectList.size() before the footer
                        // exists; setting loadingMore and notifying afterwards makes getItemCount
                        // add the footer row.
                        loadProjects();
                        loadingMore = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list must be emptied first because "start" is taken from projectList.size().
                // Clearing it makes the refresh fetch from offset 0.
                // A page still pending would land in the cleared list, so it is cancelled.
                OkGo.getInstance().cancelTag(BuyTopicListFragment.this);
                projectList.clear();
                allLoaded = false;
                loadingMore = true;
                // The rows shown go with the list, before a scroll binds them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadProjects();

            }
        });
        noDataLayout = rootView.findViewById(R.id.rl_nodata);
        noNetLayout = rootView.findViewById(R.id.rl_nonet);
        // First page at offset 0; the adapter is created only once a page succeeds, so until then
        // the RecyclerView has none.
        loadProjects();
        return rootView;
    }

    /**
     * Set once the loaded count equals the server's allCount, which stops the scroll listener from
     * asking for more; refresh and retry reset it.
     */
    private boolean allLoaded = false;
    /**
     * Projects of every page loaded so far, in server order; its size is the next "start" offset,
     * and adapter positions index straight into it.
     */
    private ArrayList<MainTopicBean.ProjectList> projectList = new ArrayList<>();

    private void loadProjects(){
        // Tagging the request with this fragment is what lets onRefresh cancel it. Each call asks
        // for 20 items after those already held: with 20 loaded it sends start=20 and count=20. No
        // controlType is sent.
        OkGo.get(AppConstants.BASE_URL+"/2/xddDN/getMyBuyproject")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token",UserSessionStore.getToken())
                .tag(this)
                .params("start",projectList.size())
                .params("count", 20)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getMyBuyproject-----"+s);
                        try {
                            // Any exception from parsing or from reading the bean lands in the
                            // catch below, which only shows a message; the panel choice after it
                            // still runs.
                            MainTopicBean mainTopicBean = JsonUtils.fromJson(s,MainTopicBean.class);
                            if(mainTopicBean.flag.equals("success")){
                                projectList.addAll(mainTopicBean.projectList);
                                // Exact equality ends paging: with allCount 30, pages of 20 and 10
                                // bring the size to 30 and set allLoaded. An empty result with
                                // allCount 0 also matches.
                                if(projectList.size() == mainTopicBean.allCount){
                                    allLoaded = true;
                                }
                                // The adapter is attached on the first successful page only; later
                                // pages and refreshes just notify it.
                                if(adapter == null){
                                    adapter = new TopicListAdapter();
                                    recyclerView.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                            }else{
                                // A failure flag only shows the server's message; which panel
                                // appears is still decided below from the items held.
                                ToastUtils.showToast(mainTopicBean.message);
                            }
                        }catch (Exception e){
                            ToastUtils.showToast("数据异常");
                        }
                        // Reached after success, a failure flag and a parse error alike; resetting
                        // loadingMore lets the scroll listener ask for the next page.
                        AppUtils.setViewVisible(loadingLayout,false);
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                        // The panel follows the list size, not the outcome: a failed later page
                        // keeps the list visible when items were loaded earlier, while a refresh
                        // that returns nothing shows the empty panel.
                        if(projectList.size() ==0){
                            showNoData();
                        }else{
                            showContent();
                        }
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
                // response arrives; the panel is then chosen by the list size.
                projectList.clear();
                AppUtils.setViewVisible(loadingLayout,true);
                allLoaded = false;
                loadingMore = true;
                loadProjects();
            }
        });
    }
    /**
     * Hides the list panel and shows the empty panel with its fixed message.
     */
    private void showNoData(){
        ((TextView)rootView.findViewById(R.id.tv_info)).setText("暂时没有相关专题信息");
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
     * Maps projectList onto rows, plus one footer row at the end while loadingMore is set; view
     * type 1 is a project row and 2 the footer.
     */
    private class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // getItemViewType yields only 1 or 2, and these two cases build the matching holder.
            switch (viewType) {
                case 1:
                    View topicView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_topic, parent, false);
                    return new TopicViewHolder(topicView);
                case 2:
                    View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(footerView);
            }
            return new TopicViewHolder(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof TopicViewHolder) {
                TopicViewHolder topicHolder = (TopicViewHolder) holder;
                // The listener keeps the position it was bound with and starts TopicActivity with
                // that item's projectID under the "_id" extra.
                topicHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), TopicActivity.class);
                        intent.putExtra("_id",projectList.get(position).projectID);
                        startActivity(intent);
                    }
                });
                topicHolder.nameText.setText(projectList.get(position).projectTitle);
                topicHolder.priceText.setText(projectList.get(position).discountAfterPrice);
                topicHolder.gradeText.setText(projectList.get(position).projectGrade);
                topicHolder.subjectText.setText(projectList.get(position).projectSubjects);
                // The lesson count shown is the size of the item's projectVideoArr, set inside a
                // fixed label.
                topicHolder.countText.setText("共"+projectList.get(position).projectVideoArr.size()+"课");
                // Glide loads the item's headPortrait into the circular image without its
                // transition animation, keeping source and transformed images in the disk cache.
                Glide.with(AppUtils.getContext())
                        .load(projectList.get(position).headPortrait)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(topicHolder.headerImage);
                // The teacher's name follows a fixed label prefix.
                topicHolder.teacherText.setText("老师："+projectList.get(position).name);
            } else if (holder instanceof FooterViewHolder) {
                // the footer has nothing to bind
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer while loading: 20 projects with loadingMore set give
            // 21 rows, position 20 being the footer.
            return loadingMore ? projectList.size() + 1 : projectList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the slot just past the last project is the footer, and only while loadingMore
            // holds.
            return loadingMore && position == projectList.size() ? 2 : 1;
        }

        class TopicViewHolder extends RecyclerView.ViewHolder{
            LinearLayout itemLayout;
            TextView countText;
            TextView nameText;
            TextView priceText;
            TextView gradeText;
            TextView subjectText;
            TextView teacherText;
            CircularImage headerImage;

            /**
             * Finds the row's views once, so each bind only sets their contents.
             */
            public TopicViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                countText = (TextView) itemView.findViewById(R.id.tv_count);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                priceText = (TextView) itemView.findViewById(R.id.tv_prize);
                subjectText = (TextView) itemView.findViewById(R.id.tv_course);
                gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
                teacherText = (TextView) itemView.findViewById(R.id.tv_teacher_name);
                headerImage = (CircularImage) itemView.findViewById(R.id.iv_teacher_header);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View view) {
                super(view);
            }
        }
    }
}
