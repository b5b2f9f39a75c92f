/*
 * Shows a paged list of free videos fetched from the server twenty at a time, with
 * pull-to-refresh, scroll-triggered loading and switching between list, empty and no-network
 * views. loadVideoList is the single fetch path: it requests from offset videoList.size(), appends
 * the page, and either creates the adapter on the first success or notifies it. The loading and
 * allLoaded flags are shared by the scroll listener, the refresh paths and the adapter, which adds
 * a footer row while loading is true. Each row plays its video inline, can hand it to a small
 * floating player when its view detaches, opens course details and shares a link.
 */
package com.syretec.dnapp.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.login.LoginWithYzmActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.VideoBean;
import com.syretec.dnapp.bean.VideoFreelistBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.salient.artplayer.VideoView;
import org.salient.artplayer.Comparator;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.OnWindowDetachedListener;
import org.salient.artplayer.ui.ControlPanel;

/**
 * 视频列表页面，支持下拉刷新和滚动加载更多
 */
public class FreeFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * True while a request is outstanding. It blocks further scroll-triggered loads and, through
     * getItemCount, adds a footer row at the end of the list.
     */
    private boolean loading = false;
    /**
     * Set once the list holds as many items as the server's allCount, which stops the scroll
     * listener from asking for more. Every refresh path resets it.
     */
    private boolean allLoaded = false;
    private VideoAdapter adapter;
    /**
     * Accumulated pages in server order. Its size is both the start offset of the next request and
     * the adapter's range of row positions.
     */
    private ArrayList<VideoList> videoList = new ArrayList<>();
    private FrameLayout loadingView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * At most one of the list container, the empty view and the no-network view is shown at a
     * time. showContent, showEmpty and showNoNetwork switch between them.
     */
    private View emptyView, noNetView;
    /**
     * Share descriptions. The share button picks one at random for each share.
     */
    public String[] tips = {"DN视频无难点，快来伸手点一点。", "难点，看来只有一点点。", "天天用DN，人人有高分。", "用心在DN，孩子有高分.", "独立思考是好手，深度学习是能手，主动探究是高手。", "学之广在于不倦，不倦在于固志。", "井淘五遍出好水，书读三回学问长。"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.fragment_main_detail, null);
        loadingView = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The full-screen loading overlay stays up until the first response, success or error,
        // hides it.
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
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Fires when the last visible position is within the final two rows. With 20
                // items, last visible 18 gives 20 < 21 and loads. Last visible 17 gives 20 < 20
                // and does not.
                if (!loading && totalCount < lastVisibleItem + 3) {
                    if (!allLoaded) {
                        loadVideoList();
                        // The request runs asynchronously, so the flag is set before its callback.
                        // The notify then shows the footer row, because getItemCount reads
                        // loading.
                        loading = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        LogUtils.print("222");
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh empties the list so the next request starts at offset 0. It does
                // not show the full-screen overlay, since the swipe spinner is already visible. A
                // page still pending would land in the cleared list, so it is dropped.
                OkGo.getInstance().cancelTag(FreeFragment.this);
                videoList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                allLoaded = false;
                loading = true;
                loadVideoList();
            }
        });
        emptyView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        // The first load starts at offset 0 because videoList is still empty.
        loadVideoList();
        return rootView;
    }

    /**
     * Fetches the next page of up to 20 items, starting at the current list size. The request is
     * tagged with this fragment so the refresh paths can cancel it. Both callbacks end by hiding
     * the overlay, clearing loading and stopping the swipe spinner, which lets the next load
     * begin.
     */
    private void loadVideoList() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyFreeList")
                .tag(this)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .params("start", videoList.size())
                .params("count", 20)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.print("getMyFreeList---" + s);
                            // A parsing or handling exception, such as a missing flag or list,
                            // falls to the catch below. The view switching after the catch still
                            // runs.
                            VideoFreelistBean model = JsonUtils.parseObject(s, VideoFreelistBean.class);
                            if (model.flag.equals("success")) {
                                videoList.addAll(model.list);
                                // Example: with allCount 45 and pages of 20, the sizes go 20, 40,
                                // 45, and only the third page sets allLoaded. The sizes must match
                                // exactly, so a size that passes allCount leaves it false.
                                if (videoList.size() == model.allCount) {
                                    allLoaded = true;
                                } else {
                                    allLoaded = false;
                                }
                                // The adapter is built on the first successful page only. The
                                // detach listener must be set before setAdapter, because each
                                // VideoViewHolder copies playListener when it is constructed.
                                if (adapter == null) {
                                    adapter = new VideoAdapter();
                                    adapter.setPlayListener(new OnWindowDetachedListener() {
                                        @Override
                                        public void onDetached(VideoView parent) {
                                            // Builds a second player in a tiny floating window,
                                            // with the same source and data as the row's player.
                                            // setParentVideoView links it back to that player.
                                            VideoView videoView = new VideoView(parent.getContext());
                                            videoView.setUp(parent.getDataSourceObject(), VideoView.WindowType.TINY, parent.getData());

                                            ControlPanel controlPanel = new ControlPanel(parent.getContext());
                                            videoView.setControlPanel(controlPanel);
                                            ImageView imageView = (ImageView) controlPanel.findViewById(R.id.video_cover);

                                            // The cast relies on onBindViewHolder always passing a
                                            // VideoBean as the player data.
                                            Glide.with(controlPanel.getContext())
                                                    .load(((VideoBean) parent.getData()).getImage())
                                                    .into(imageView);
                                            videoView.setParentVideoView(parent);
                                            // A 720 by 405 pixel window, a 16:9 shape, pinned to
                                            // the bottom right, 30 pixels from the right edge and
                                            // 100 from the bottom.
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(720, 405);
                                            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                                            params.setMargins(0, 0, 30, 100);
                                            videoView.startTinyWindow(params);
                                            // The small window drops both time labels and hides
                                            // the seek bar while keeping its space.
                                            controlPanel.findViewById(R.id.total).setVisibility(View.GONE);
                                            controlPanel.findViewById(R.id.current).setVisibility(View.GONE);
                                            controlPanel.findViewById(R.id.bottom_seek_progress).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                ToastUtils.showToast(model.message);
                                // An expired token signs the user out. Stored session data is
                                // cleared, the hosting activity closes and LoginWithYzmActivity
                                // opens.
                                if (model.message.equals("tokenOutDate")) {
                                    UserSessionStore.clearUserInfo();
                                    getActivity().finish();
                                    startActivity(new Intent(AppUtils.getContext(), LoginWithYzmActivity.class));
                                }
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // This runs whatever onSuccess hit above. An error flag with items already
                        // loaded keeps the list, while an empty list shows the empty view.
                        if (videoList.size() == 0) {
                            showEmpty();
                        } else {
                            showContent();
                        }
                        AppUtils.setViewVisible(loadingView, false);
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A failed page, even a later one, swaps the no-network view in for the
                        // list. Items already loaded stay in videoList.
                        ToastUtils.showToast("网络异常");
                        // The no-network view replaces the list, with its retry.
                        showNoNetwork();
                        AppUtils.setViewVisible(loadingView, false);
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Hides the list container and wires the retry button. The listener is set again on each call,
     * replacing the previous one.
     */
    private void showNoNetwork() {
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts from offset 0 with the overlay shown. The list container stays
                // hidden until a successful response calls showContent.
                videoList.clear();
                AppUtils.setViewVisible(loadingView, true);
                allLoaded = false;
                loading = true;
                loadVideoList();
            }
        });
    }

    private void showEmpty() {
        ((TextView) rootView.findViewById(R.id.tv_info)).setText("暂时没有相关视频信息");
        // Hiding the list container also hides the swipe layout, so pull-to-refresh is unavailable
        // here. refresh() makes it visible again.
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Public entry that restarts the list from the first page. Unlike pull-to-refresh it shows the
     * full-screen overlay. It restores the list container first, since it may be called from the
     * empty or no-network state.
     */
    public void refresh() {
        refreshLayout.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        AppUtils.setViewVisible(loadingView, true);
        // Cancelling by tag keeps a pending page from being appended after the clear below.
        OkGo.getInstance().cancelTag(this);
        videoList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        allLoaded = false;
        loading = true;
        loadVideoList();
    }

    /**
     * Binds one row per videoList entry, at the same index, plus one trailing footer row while
     * loading.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int VIEW_CONTENT = 1;
        public static final int VIEW_FOOT = 2;

        private boolean isStaggered = false;

        /**
         * 此处用来过滤互相影响的Video
         */
        private Comparator comparator = new Comparator() {
            @Override
            public boolean compare(VideoView next) {
                // Tells the player library whether this view holds the video now playing. Each
                // bind builds a new VideoBean, so the match is by list position, not by object. A
                // null current item, view or data gives false, as does an exception.
                boolean handled = false;
                try {
                    Object current = MediaPlayerManager.instance().getCurrentData();
                    if (current == null || next == null) return false;
                    Object nextData = next.getData();
                    if (nextData == null) return false;
                    if (current instanceof VideoBean && nextData instanceof VideoBean &&
                            ((VideoBean) current).getListPosition() == ((VideoBean) nextData).getListPosition()) {
                        handled = true;
                    }
                    return handled;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        /**
         * 列表中的视频离开窗口时的回调
         */
        private OnWindowDetachedListener playListener = null;


        @Override
        public int getItemViewType(int position) {
            // The footer exists only at the one extra position that getItemCount adds while
            // loading.
            if (loading && position == videoList.size()) {
                //加载更多
                return VIEW_FOOT;
            } else {
                return VIEW_CONTENT;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case VIEW_CONTENT:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_free, parent, false);
                    holder = new VideoViewHolder(view);
                    break;
                case VIEW_FOOT:
                    View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    holder = new FooterViewHolder(footer);
                    break;
                default:
                    holder = new VideoViewHolder(null);
            }
            return holder;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // With the LinearLayoutManager set in onCreateView this check fails, so isStaggered
            // stays false.
            if (recyclerView.getLayoutManager() != null &&
                    recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                isStaggered = true;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                // A fresh VideoBean per bind carries the cover, title and position into the
                // player. The comparator and the tiny-window handoff read it back.
                VideoBean videoBean = new VideoBean();
                videoBean.setImage(videoList.get(position).imageUrl);
                videoBean.setTitle(videoList.get(position).title);
                videoBean.setListPosition(position);
                videoViewHolder.videoView.setUp(videoList.get(position).videoUrl, VideoView.WindowType.LIST, videoBean);
                ControlPanel controlPanel = (ControlPanel) videoViewHolder.videoView.getControlPanel();
                ImageView imageView = (ImageView) controlPanel.findViewById(R.id.video_cover);

                Glide.with(videoViewHolder.videoView.getContext())
                        .load(videoBean.getImage())
                        .into(imageView);
                if (videoList.get(position).userInfo != null) {
                    Glide.with(AppUtils.getContext())
                            .load(videoList.get(position).userInfo.headPortrait)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(videoViewHolder.headerImage);
                    videoViewHolder.teacherName.setText("老师：" + videoList.get(position).userInfo.name);
                }
                videoViewHolder.titleText.setText(videoList.get(position).title);
                // The row's buttons act on the video it shows, even once a refresh has cleared the list.
                final VideoList video = videoList.get(position);

                videoViewHolder.followText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                videoViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The course details screen receives the video's _id as the "_id" extra.
                        Intent intent = new Intent(getActivity(), CourseDetailsActivity.class);
                        intent.putExtra("_id", video._id);
                        startActivity(intent);
                    }
                });
                videoViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Math.random() is in [0, 1), so with 7 tips random stays below 7 and tipIndex is 0 to
                        // 6. The index never reaches tips.length.
                        double random = Math.random() * tips.length;
                        int tipIndex = (int) random;
                        LogUtils.print(tips[tipIndex]);
                        // The share link carries the video's _id as its videoID query parameter.
                        UMWeb web = new UMWeb("https://video-share.example/shareVideo/index.html?videoID=" + video._id);
                        web.setThumb(new UMImage(AppUtils.getContext(), video.imageUrl));  //缩略图
                        web.setDescription(tips[tipIndex]);//描述
                        web.setTitle("DN视频：'"+video.title);

                        // Opens the share panel limited to the three WEIXIN targets, carrying the
                        // link, the cover thumbnail, the random tip and the title.
                        new ShareAction(getActivity())
                                .setDisplayList(SHARE_MEDIA.WEIXIN,
                                        SHARE_MEDIA.WEIXIN_CIRCLE,
                                        SHARE_MEDIA.WEIXIN_FAVORITE)
                                .withMedia(web)
                                .open();
                    }
                });
            } else if (holder instanceof FooterViewHolder) {
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows loading, so the footer appears or goes at the next notify
            // after the flag changes.
            if (loading) {
                return videoList.size() + 1;
            } else {
                return videoList.size();
            }
        }

        /**
         * Holds one row's views. The constructor gives the player its own ControlPanel, the shared
         * comparator and the current playListener, so a holder built before setPlayListener keeps
         * null.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder {

            VideoView videoView;
            CircularImage headerImage;
            TextView teacherName;
            TextView followText;
            TextView titleText;
            View shareButton;
            View container;

            VideoViewHolder(View itemView) {
                super(itemView);
                videoView = (VideoView) itemView.findViewById(R.id.videoView);
                ControlPanel controlPanel = new ControlPanel(videoView.getContext());
                videoView.setControlPanel(controlPanel);
                videoView.setComparator(comparator);
                videoView.setOnWindowDetachedListener(playListener);
                shareButton = itemView.findViewById(R.id.iv_share);
                teacherName = (TextView) itemView.findViewById(R.id.tv_teacher_name);
                followText = (TextView) itemView.findViewById(R.id.tv_guanzhu);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                headerImage = (CircularImage) itemView.findViewById(R.id.iv_teacher_header);
                container = itemView.findViewById(R.id.ll_all);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Takes effect only for holders created afterwards, since each holder reads the field once
         * in its constructor.
         */
        public void setPlayListener(OnWindowDetachedListener playListener) {
            this.playListener = playListener;
        }
    }
}
