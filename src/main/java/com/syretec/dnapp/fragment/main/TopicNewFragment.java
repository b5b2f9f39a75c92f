/*
 * Shows a pull-to-refresh list of topics under a header that carries a banner carousel and three
 * recommended videos, each fetched from the server with the session's user ID and token headers.
 * onCreateView wires the views and starts the banner, first topic page and video requests in
 * parallel; whichever of the banner or topic replies arrives first creates the adapter, and later
 * replies only notify it. Topic pages append to projectList, using the list's size as the next
 * offset, so refresh, reload and retry clear the list to restart at 0. The isLoadingMore flag both
 * blocks a second page request and adds a footer row, and isAllLoaded stops paging once the
 * server's total is reached.
 */
package com.syretec.dnapp.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.EditTopicActivity;
import com.syretec.dnapp.activity.TopicActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.MainInfoBean;
import com.syretec.dnapp.bean.MainTopicBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.bean.VideolistBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.BannerHandler;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.RoundedTransform;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.utils.VersionUpdateService;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class TopicNewFragment extends Fragment {

    private View rootView;
    private FrameLayout loadingLayout;
    private RecyclerView recyclerView;
    private ProjectAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View noNetView;
    private View noDataView;
    /**
     * Set true just before each topic request and cleared by either response. While true, the
     * scroll listener starts no page and getItemCount adds a footer row.
     */
    private boolean isLoadingMore = false;
    /**
     * Set when the loaded count equals the server's allCount, which stops scroll-triggered loads;
     * refresh, reload and retry reset it.
     */
    private boolean isAllLoaded = false;

    //专题
    private ArrayList<MainTopicBean.ProjectList> projectList = new ArrayList<>();
    /** Tags the topic page requests, so a reload drops a pending page but not the banner or videos. */
    private final Object projectPages = new Object();
    //推荐视频
    private ArrayList<VideoList> videoList = new ArrayList<>();
    /**
     * Offset of the next recommended-video request; it advances by the size of each page and
     * returns to 0 when a later page comes back short.
     */
    private int videoStart = 0;
    //banner
    public ArrayList<MainInfoBean.Shuffling> bannerList = new ArrayList<>();
    /**
     * Assigned by the HeaderViewHolder constructor, so it stays null until the header row's holder
     * is created.
     */
    public ViewPager bannerPager;
    /**
     * Built with this fragment; it receives message codes 1 to 4 from the banner binding and page
     * listener, and what each does is decided in BannerHandler.
     */
    public BannerHandler handler = new BannerHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view to its
        // container.
        rootView = inflater.inflate(R.layout.fragment_main_topic, null);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until a topic reply or error hides it.
        AppUtils.setViewVisible(loadingLayout, true);
        TextView addTopic = (TextView) rootView.findViewById(R.id.tv_add_topic);
        addTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Loads when fewer than three rows lie past the last visible one; the total
                // includes the header. Example with 10 topics (11 rows): last visible 8 gives 11 <
                // 11, false; last visible 9 gives 11 < 12, so the next page starts at offset 10.
                if (!isLoadingMore && (totalItemCount < lastVisibleItem + 3) && !isAllLoaded) {
                    LogUtils.print("111");
                    loadProjectList();
                    isLoadingMore = true;
                    // getItemCount now counts the footer row, so the notify makes the loading
                    // footer appear.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes the request start at offset 0. The flag blocks scroll loads
                // until the response resets it. A page still pending would land in the cleared
                // list, so it is dropped.
                OkGo.getInstance().cancelTag(projectPages);
                projectList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isAllLoaded = false;
                isLoadingMore = true;
                loadProjectList();
            }
        });

        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);

        // The three requests run independently and may answer in any order; the banner and topic
        // replies each create the adapter if it does not exist yet.
        loadHomeBanner();
        // Pending like every later page, so a header shown by the banner reply starts no second
        // first page.
        isLoadingMore = true;
        loadProjectList();
        loadRecommendVideos();
        return rootView;
    }

    /**
     * 加载banner
     */
    public void loadHomeBanner() {
        // The banner reply also carries app version data; it is tagged with the fragment, not
        // projectPages, so cancelling topic pages leaves it running.
        OkGo.get(AppConstants.BASE_URL + "/2/" + "xddDN/getHomeLunDate")
                .tag(this)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.print("getvpDate---" + s);
                            MainInfoBean bean = JsonUtils.fromJson(s, MainInfoBean.class);
                            if (bean.flag.equals("success")) {
                                // A server version code above the installed one starts the update
                                // service before the banners are stored.
                                if (bean.androidVersion > AppUtils.getVersionCode()) {
                                    VersionUpdateService.start(getActivity(), bean.androidDownloadUrl, bean.androidMessage, bean.androidVersionName);
                                }
                                // Parse errors and a flag other than "success" are swallowed,
                                // leaving the previous banners in place.
                                bannerList.clear();
                                bannerList.addAll(bean.shufflingList);
                                // If this reply arrives first, the header binds with banners
                                // present but no topics, and the topic reply later only notifies.
                                if (adapter == null) {
                                    adapter = new ProjectAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {

                        }

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A failed banner request only shows a toast; the list and any earlier
                        // banners stay.
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * 加载视频
     */
    private void loadRecommendVideos() {
        OkGo.get(AppConstants.BASE_URL + "/2/" + "xddDN/getRecommonVideo")
                .tag(this)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                .params("start", videoStart)
                .params("count", 3)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.print("getRecommonVideo---" + s);
                            VideolistBean bean = JsonUtils.fromJson(s, VideolistBean.class);
                            if (bean.flag.equals("success")) {
                                // The old list is emptied and then replaced by the reply's own
                                // list object.
                                videoList.clear();
                                videoList = bean.videoList;
                                // wrap around to the first page only when not already there
                                if (videoList.size() < 3 && videoStart > 0) {
                                    videoStart = 0;
                                    videoList.clear();
                                    loadRecommendVideos();
                                } else {
                                    videoStart += videoList.size();
                                    // The notify rebinds the header row, which reads videoList.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * 加载专题
     */
    private void loadProjectList() {
        // The offset is the current list size, so each page follows the last, and clearing the
        // list restarts at 0.
        OkGo.get(AppConstants.BASE_URL + "/2/" + "xddDN/getProjectList")
                .tag(projectPages)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .params("start", projectList.size())
                .params("count", 10)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.print("getProjectList---" + s);
                            MainTopicBean bean = JsonUtils.fromJson(s, MainTopicBean.class);
                            if (bean.flag.equals("success")) {
                                // Example with allCount 25 and pages of 10: sizes 10 and 20 keep
                                // paging, and 25 sets isAllLoaded. The check is strict equality,
                                // so a total that never matches exactly keeps paging enabled.
                                projectList.addAll(bean.projectList);
                                if (projectList.size() == bean.allCount) {
                                    isAllLoaded = true;
                                } else {
                                    isAllLoaded = false;
                                }
                                if (adapter == null) {
                                    adapter = new ProjectAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // A non-success flag shows the server's message and appends
                                // nothing.
                                ToastUtils.showToast(bean.message);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }

                        // Runs after success, a failure flag and a parse error alike: an empty
                        // list shows the no-data view, anything else shows the list.
                        if (projectList.size() == 0) {
                            showNoData();
                        } else {
                            showContent();
                        }

                        // Every outcome hides the loader, lets the next page start and stops the
                        // pull-to-refresh spinner.
                        AppUtils.setViewVisible(loadingLayout, false);
                        isLoadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        // With nothing loaded, the no-network view with its retry button is shown.
                        // Topics already on screen stay.
                        if (projectList.size() == 0) {
                            showNoNet();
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
     * Hides the whole list and sets the retry button's listener each time the view is shown.
     */
    private void showNoNet() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts from offset 0 with the loader shown; the reply's showContent,
                // showNoData or showNoNet decides what becomes visible again.
                projectList.clear();
                AppUtils.setViewVisible(loadingLayout, true);
                isAllLoaded = false;
                isLoadingMore = true;
                loadProjectList();
            }
        });
    }

    /**
     * Uses the same empty-state text every time and hides the list.
     */
    private void showNoData() {
        TextView info = (TextView) rootView.findViewById(R.id.tv_info);
        info.setText("暂时没有相关专题信息");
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
     * Public entry point that restarts the topic list from scratch: the list becomes visible at
     * once, the pending page is cancelled and offset 0 is requested. Banners and videos are not
     * reloaded.
     */
    public void reload() {
        refreshLayout.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.getInstance().cancelTag(projectPages);
        projectList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        isAllLoaded = false;
        isLoadingMore = true;
        loadProjectList();
    }

    /**
     * Rows are the header at position 0, topics at 1..n, and a footer at n+1 while a page is
     * loading.
     */
    private class ProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types come from getItemViewType: 0 header, 1 topic, 2 footer.
            switch (viewType) {
                case 0: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_header, parent, false);
                    return new HeaderViewHolder(view);
                }
                case 1: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_topic, parent, false);
                    return new ProjectViewHolder(view);
                }
                case 2: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(view);
                }
            }

            return new ProjectViewHolder(null);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ProjectViewHolder) {
                ProjectViewHolder viewHolder = (ProjectViewHolder) holder;
                // Captures the bind-time topic, so the click opens the topic the row shows even
                // once a refresh has cleared the list. The header occupies row 0, hence the minus
                // one.
                final MainTopicBean.ProjectList project = projectList.get(position - 1);
                viewHolder.allLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TopicActivity.class);
                        intent.putExtra("_id", project.projectID);
                        startActivity(intent);
                    }
                });
                // Title, price, grade, subjects and count are read from the list at bind time and
                // shown as plain text.
                viewHolder.nameText.setText(projectList.get(position - 1).projectTitle);
                viewHolder.priceText.setText(projectList.get(position - 1).discountAfterPrice);
                viewHolder.gradeText.setText(projectList.get(position - 1).projectGrade);
                viewHolder.courseText.setText(projectList.get(position - 1).projectSubjects);
                // Example: a topic whose video array holds 12 entries shows "共12课".
                viewHolder.countText.setText("共" + projectList.get(position - 1).projectVideoArr.size() + "课");
                // The teacher avatar is loaded through Glide with every size cached on disk and
                // without the fade animation.
                com.bumptech.glide.Glide.with(AppUtils.getContext())
                        .load(projectList.get(position - 1).headPortrait)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.teacherHeader);
                viewHolder.teacherNameText.setText("老师：" + projectList.get(position - 1).name);
            } else if (holder instanceof FooterViewHolder) {
                // the loading footer has nothing to bind
            } else if (holder instanceof HeaderViewHolder) {
                // Child i of commandLayout shows video i, so the header layout must hold at least
                // as many children as the list has videos.
                final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                if (videoList.size() > 0) {
                    for (int i = 0; i < videoList.size(); i++) {
                        View view = viewHolder.commandLayout.getChildAt(i);
                        TextView title = (TextView) view.findViewById(R.id.tv_title);
                        TextView teacher = (TextView) view.findViewById(R.id.tv_teacher);
                        ImageView img = (ImageView) view.findViewById(R.id.iv_img);
                        com.bumptech.glide.Glide.with(AppUtils.getContext()).load(videoList.get(i).imageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                        title.setText(videoList.get(i).title);
                        teacher.setText("老师：" + videoList.get(i).userInfo.name);
                        // j freezes the slot for the listener, which reads videoList only on
                        // click, so after a change-all reply the slot opens the video now shown
                        // there.
                        final int j = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                                intent.putExtra("_id", videoList.get(j)._id);
                                startActivity(intent);

                            }
                        });
                    }
                }

                // Change-all requests the next three videos from videoStart; the reply rebinds the
                // header.
                viewHolder.changeAllText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadRecommendVideos();
                    }
                });

                // The header rebinds on every notify, including each topic page, so the pager gets
                // a fresh adapter and the dots are rebuilt each time: 9 by 5 dp, 6 dp apart, first
                // one white.
                if (bannerList.size() > 0) {
                    bannerPager.setAdapter(new BannerPagerAdapter());
                    bannerPager.setPageTransformer(true, new ScaleInTransformer());
                    viewHolder.pointsLayout.removeAllViews();
                    for (int i = 0; i < bannerList.size(); i++) {
                        View point = new View(AppUtils.getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dp2px(9), AppUtils.dp2px(5));
                        params.setMargins(AppUtils.dp2px(6), 0, 0, 0);
                        point.setLayoutParams(params);
                        if (i == 0) {
                            point.setBackgroundResource(R.drawable.point_white);
                        } else {
                            point.setBackgroundResource(R.drawable.point_white_transparent);
                        }
                        viewHolder.pointsLayout.addView(point);
                    }

                    // Auto-play is set up only when there are at least two banners.
                    if (bannerList.size() > 1) {
                        // A rebind replaces the previous bind's listener and pending start.
                        bannerPager.clearOnPageChangeListeners();
                        handler.removeMessages(3);
                        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Sends message 4 with the selected position in arg1.
                                handler.sendMessage(Message.obtain(handler, 4, position, 0));
                                for (int i = 0; i < viewHolder.pointsLayout.getChildCount(); i++) {
                                    // The position modulo the banner count picks the dot to turn
                                    // white; the rest turn transparent.
                                    if (i == (position % bannerList.size())) {
                                        viewHolder.pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.point_white);
                                    } else {
                                        viewHolder.pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.point_white_transparent);
                                    }
                                }

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                // Settling sends message 1 after 2 seconds; a user drag sends
                                // message 2 at once.
                                switch (state) {
                                    case ViewPager.SCROLL_STATE_IDLE:
                                        handler.sendEmptyMessageDelayed(1, 2000);
                                        break;
                                    case ViewPager.SCROLL_STATE_DRAGGING:
                                        handler.sendEmptyMessage(2);
                                        break;
                                }
                            }
                        });
                        // Each bind returns to the first banner and posts message 3 after 2
                        // seconds.
                        bannerPager.setCurrentItem(0);
                        handler.sendEmptyMessageDelayed(3, 2000);
                    }
                }

            }
        }

        @Override
        public int getItemCount() {
            // Example: 10 topics while loading gives 12 rows, the last being the footer.
            if (isLoadingMore) {
                //如果正在加载更多，加1个脚部布局“正在加载中.....”
                return projectList.size() + 2;
            }
            //正常,加1个 head
            return projectList.size() + 1;
        }


        @Override
        public int getItemViewType(int position) {
            // While not loading, every row after the header is a topic. While loading, position
            // size+1 is the footer; with 10 topics, position 11 returns 2.
            if (position == 0) {
                return 0;
            } else if (!isLoadingMore) {
                return 1;

            } else if (position == projectList.size() + 1) {
                return 2;
            } else {
                return 1;

            }
        }

        /**
         * Holds the topic row's views, found by ID in list_main_topic.
         */
        class ProjectViewHolder extends RecyclerView.ViewHolder {
            LinearLayout allLayout;
            TextView countText;
            TextView nameText;
            TextView priceText;
            TextView courseText;
            TextView gradeText;
            TextView teacherNameText;
            CircularImage teacherHeader;

            public ProjectViewHolder(View view) {
                super(view);
                allLayout = (LinearLayout) view.findViewById(R.id.ll_all);
                countText = (TextView) view.findViewById(R.id.tv_count);
                nameText = (TextView) view.findViewById(R.id.tv_name);
                priceText = (TextView) view.findViewById(R.id.tv_prize);
                courseText = (TextView) view.findViewById(R.id.tv_course);
                gradeText = (TextView) view.findViewById(R.id.tv_grade);
                teacherNameText = (TextView) view.findViewById(R.id.tv_teacher_name);
                teacherHeader = (CircularImage) view.findViewById(R.id.iv_teacher_header);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Besides its own views, the constructor points the fragment's bannerPager at this
         * header's pager, which onBindViewHolder then configures.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView changeAllText;
            LinearLayout commandLayout;
            LinearLayout pointsLayout;

            public HeaderViewHolder(View view) {
                super(view);
                bannerPager = (ViewPager) view.findViewById(R.id.vp_header);
                pointsLayout = (LinearLayout) view.findViewById(R.id.ll_points);
                commandLayout = (LinearLayout) view.findViewById(R.id.ll_command);
                changeAllText = (TextView) view.findViewById(R.id.tv_change_all);
            }
        }

    }


    /**
     * One page per banner, each inflated fresh in instantiateItem and removed in destroyItem.
     */
    class BannerPagerAdapter extends PagerAdapter {

        /**
         * Holds only the image of the most recently created page.
         */
        private ImageView imageView;

        @Override
        public int getCount() {
            return bannerList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = AppUtils.inflateView(R.layout.item_iv_vp);
            imageView = (ImageView) pageView.findViewById(R.id.iv);
            try {
                // Radius of 6 dp converted to pixels; load errors are swallowed and the page is
                // still added.
                RoundedTransform transform = new RoundedTransform(AppUtils.getContext(), AppUtils.dp2px(6));
                transform.setCorners(false, false, false, false);
                // The transformed bitmap is kept in Glide's disk result cache but skipped in
                // memory.
                com.bumptech.glide.Glide.with(AppUtils.getContext())
                        .load(bannerList.get(position).imageSrcAppUrl)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .transform(transform)
                        .into(imageView);
            } catch (Exception e) {

            }
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // matches a page to its view.
            return view == object;
        }
    }

}
