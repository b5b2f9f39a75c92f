/*
 * Shows the comment tab for one video: a paged, pull-to-refresh list of comments, a bar that opens
 * a dialog to post a new comment, and a long-press delete for the viewer's own comments. The video
 * arrives as a serialized argument, and bindVideoInfo runs before the first loadComments because
 * it sets videoId, which every comment request sends. The comments list is shared state: each
 * loaded page is appended to it, a refresh or successful post clears it, a delete removes from it,
 * and the adapter reads it directly. The loadingMore and noMoreData flags gate the scroll
 * listener, so it starts no page while one is pending and none once the list holds the server's
 * total.
 */
package com.syretec.dnapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.CommentBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.VideoDetailsBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class DetailMiddleFragment extends Fragment{

    private VideoDetailsBean video;
    private View rootView;
    private CircularImage headerImage;
    private RecyclerView recyclerView;
    private TextView commentText;
    private SwipeRefreshLayout refreshLayout;
    private FrameLayout loadingLayout;
    private String videoId;
    private View noDataView;
    private View noNetView;
    /**
     * True from the moment a page request is started (by scrolling, refresh or a new post) until
     * its reply or error arrives; while true, the scroll listener sends nothing.
     */
    private boolean loadingMore = false;
    /**
     * Set when the list size equals the server's allCount, which stops scroll-triggered loading
     * until a refresh or new post resets it.
     */
    private boolean noMoreData = false;
    /**
     * Loaded comments in server order; the size doubles as the start offset of the next page
     * request.
     */
    private ArrayList<CommentBean.MyInfo> comments = new ArrayList<>();
    private CommentAdapter adapter;
    /**
     * Server-reported comment total, shown in the first row's header and lowered by one on each
     * successful delete.
     */
    private int totalCount = 0;
    private EditText commentInput;
    /**
     * Rebuilt on every tap of the comment bar; the send handler dismisses whichever dialog was
     * built last.
     */
    private ButtomDialogView commentDialog;
    private View commentLayout;

    /**
     * The video travels in the arguments bundle under "info", so a fragment recreated by the
     * framework still finds it in onCreateView.
     */
    public static DetailMiddleFragment newInstance(VideoDetailsBean video) {
        DetailMiddleFragment fragment = new DetailMiddleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info",video);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments()!=null){
            this.video = (VideoDetailsBean) getArguments().getSerializable("info");
        }
        rootView = inflater.inflate(R.layout.fragment_details_middle,null);
        noDataView = rootView.findViewById(R.id.rl_nodata);
        noNetView = rootView.findViewById(R.id.rl_nonet);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until the first reply, success or error, hides it.
        AppUtils.setViewVisible(loadingLayout,true);
        commentLayout = rootView.findViewById(R.id.ll_comment);
        headerImage = (CircularImage) rootView.findViewById(R.id.iv_header);
        commentText = (TextView) rootView.findViewById(R.id.tv_comment);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A view made again for a kept fragment gets the kept adapter, which loadComments then
        // only notifies.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.color_main_yellow);
        // Load more when the last visible item gets near the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // This local count is the adapter's item count, not the server total held in the
                // field of the same name.
                int totalCount = manager.getItemCount();
                int lastPosition = manager.findLastVisibleItemPosition();
                if(!loadingMore) {
                    // Example with 20 items: lastPosition 17 gives 20 < 20, false; lastPosition 18
                    // gives 20 < 21, true, so a page is requested once one of the last two rows is
                    // visible.
                    if (totalCount < lastPosition + 3) {
                        if (!noMoreData) {
                            loadComments();
                            // The reply arrives in a later callback, so setting the flag after
                            // queuing the request still blocks the next scroll event.
                            loadingMore = true;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes the next request start at offset 0, since loadComments
                // sends comments.size() as start. A page still pending would land in the cleared
                // list, so it is cancelled.
                OkGo.getInstance().cancelTag(DetailMiddleFragment.this);
                comments.clear();
                noMoreData = false;
                loadingMore = true;
                // The rows shown go with the list, before a scroll binds them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadComments();
            }
        });
        bindVideoInfo();
        loadComments();
        return rootView;
    }

    /**
     * Requests up to 20 comments, starting at the current list size. On success the server's page
     * is appended to the list, which the adapter reads on every call.
     */
    private void loadComments() {
        // The offset is the current list size: after two full pages start is 40, and after a
        // refresh or post clears the list it is 0. Tagging with the fragment lets onRefresh cancel
        // a pending page.
        OkGo.get(AppConstants.BASE_URL+"/2/xddDN/getCommentsList")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("id",videoId)
                .params("start",comments.size())
                .params("count",20)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getCommentsList-----"+s);
                        try {
                            CommentBean bean = JsonUtils.fromJson(s,CommentBean.class);
                            if (bean.flag.equals("success")){
                                // The total is taken from every successful page, so the header
                                // follows the server's latest count.
                                totalCount = bean.allCount;
                                comments.addAll(bean.commentsList);
                                // The first successful page creates the adapter and attaches it;
                                // later pages only notify it, because the adapter reads the same
                                // list.
                                if (adapter == null){
                                    adapter = new CommentAdapter();
                                    recyclerView.setAdapter(adapter);
                                }else {
                                    adapter.notifyDataSetChanged();
                                }
                                // Example with allCount 45: after 20 and 40 items more can load;
                                // after the third page brings 45, loading stops. A page that
                                // leaves the size off the total keeps loading enabled.
                                if (comments.size() == totalCount){
                                    noMoreData = true;
                                }else {
                                    noMoreData = false;
                                }
                            }else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        // Runs after a failed parse too, so pages loaded earlier stay visible and
                        // only a list that is still empty shows the empty view.
                        if (comments.size()==0){
                            showEmpty();
                        }else {
                            showList();
                        }
                        AppUtils.setViewVisible(loadingLayout,false);
                        // Both paths clear the flag and stop the refresh spinner, so scrolling can
                        // request again after a failure.
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        // The error view hides the list even when earlier pages had loaded.
                        showError();
                        AppUtils.setViewVisible(loadingLayout,false);
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Sets videoId from the video, then decides whether the comment bar shows: always for the
     * video's owner, otherwise only for a free video or one already bought. It loads the current
     * user's avatar and makes the comment text open a bottom dialog for writing.
     */
    private void bindVideoInfo() {
        videoId = video.videoDetile._id;
        if (video.isMine.equals("true")){
            commentLayout.setVisibility(View.VISIBLE);
        }else {
            if (video.videoDetile.chargeType.equals("free")||video.buyStatus.equals("true")){
                commentLayout.setVisibility(View.VISIBLE);
            }else {
                commentLayout.setVisibility(View.GONE);
            }
        }
        Glide.with(AppUtils.getContext())
                .load(UserSessionStore.getUserHeader()).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(headerImage);
        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap inflates a new dialog layout and replaces the commentInput and
                // commentDialog fields that the send handler reads later.
                final View initView = View.inflate(AppUtils.getContext(), R.layout.dialog_comment,null);
                commentInput = (EditText) initView.findViewById(R.id.et_comment);
                commentInput.findFocus();
                commentInput.setFocusableInTouchMode(true);
                commentInput.setFocusable(true);
                TextView textView = (TextView) initView.findViewById(R.id.tv_send);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View sendView) {
                        // Blank or whitespace-only text sends nothing; the text posted is the
                        // trimmed input.
                        if (commentInput.getText().toString().trim()!=null&&!TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                            OkGo.post(AppConstants.BASE_URL+"/2/xddDN/comments")
                                    .headers("token", UserSessionStore.getToken())
                                    .headers("userID", UserSessionStore.getUserId())
                                    .tag(this)
                                    .params("content",commentInput.getText().toString().trim())
                                    .params("id",videoId)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            LogUtils.log("comments-----"+s);
                                            try {
                                                StateBean bean = JsonUtils.fromJson(s,StateBean.class);
                                                if (bean.flag.equals("success")){
                                                    ToastUtils.showToast("评论成功");
                                                    InputMethodManager imm = (InputMethodManager) sendView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    if(imm.isActive()) {
                                                        imm.hideSoftInputFromWindow(sendView.getApplicationWindowToken(), 0);
                                                    }
                                                    // The notification reads the input before the next
                                                    // line clears it, so this order must stay.
                                                    pushCommentNotification(commentInput.getText().toString().trim());
                                                    commentInput.setText("");
                                                    commentDialog.dismiss();
                                                    // After a successful post the list is reset and
                                                    // reloaded from offset 0, so the new comment and the
                                                    // server's updated total appear with the overlay
                                                    // shown.
                                                    comments.clear();
                                                    noMoreData = false;
                                                    loadingMore = true;
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    loadComments();
                                                    AppUtils.setViewVisible(loadingLayout,true);
                                                }else {
                                                    ToastUtils.showToast("评论失败");
                                                }
                                            } catch (Exception e) {
                                                ToastUtils.showToast("评论失败");
                                            }
                                        }

                                        @Override
                                        public void onError(Call call, Response response, Exception e) {
                                            super.onError(call, response, e);
                                            ToastUtils.showToast("网络异常");
                                        }
                                    });
                        }
                    }
                });
                commentDialog = new ButtomDialogView(getActivity(),initView,true,true);
                commentDialog.show();
                // Open the keyboard shortly after the dialog is shown
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(300);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        });
                    }
                }).start();

            }
        });
    }

    /**
     * Tells the video's owner about a new comment by sending the owner ID, cover image, text and
     * video ID. Nothing is sent when the commenter owns the video, and the reply is only logged.
     */
    private void pushCommentNotification(String info) {
        if (!video.isMine.equals("true")){
            OkGo.post(AppConstants.BASE_URL+"/2/xddDN/push")
                    .headers("token", UserSessionStore.getToken())
                    .headers("userID", UserSessionStore.getUserId())
                    .tag(this)
                    .params("pushType","comments")
                    .params("pushedUserID",video.videoDetile.userID)
                    .params("videoImage",video.videoDetile.imageUrl)
                    .params("content",info)
                    .params("videoId",videoId)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("push-----"+s);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                        }
                    });
        }
    }

    /**
     * Swaps the list for the no-network view; its retry button shows the overlay and calls
     * loadComments again at the current offset.
     */
    private void showError() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setViewVisible(loadingLayout,true);
                loadComments();
            }
        });
    }

    /**
     * Shows the no-data view with the no-comments message in place of the list.
     */
    private void showEmpty() {
        ((TextView)rootView.findViewById(R.id.tv_info)).setText("暂无评论");
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hides both placeholder views.
     */
    private void showList() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }


    /**
     * Binds rows straight from the fragment's comments list and totalCount, so its item count is
     * always the list size.
     */
    private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comment, parent, false);
            CommentViewHolder holder = new CommentViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof CommentViewHolder){
                CommentViewHolder commentHolder = (CommentViewHolder)holder;
                // Only the first row shows the header, carrying the current totalCount; on other
                // rows it is hidden because rows are reused.
                if (position == 0){
                    commentHolder.titleText.setVisibility(View.VISIBLE);
                    commentHolder.titleText.setText("全部评论（"+totalCount+"）");
                }else {
                    commentHolder.titleText.setVisibility(View.GONE);
                }
                Glide.with(AppUtils.getContext())
                        .load(comments.get(position).headPortrait).centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.avatar);
                // A new listener is set on every bind. The delete sheet is offered only when the
                // comment's isMine is "true".
                commentHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(comments.get(position).isMine.equals("true")) {
                            (new ActionSheetDialog(getActivity()))
                                    .builder()
                                    .setCancelable(true)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // The reply removes this comment wherever it
                                            // is by then.
                                            final CommentBean.MyInfo comment = comments.get(position);
                                            OkGo.post(AppConstants.BASE_URL+"/2/xddDN/deleteComment")
                                                    .headers("userID", UserSessionStore.getUserId())
                                                    .headers("token", UserSessionStore.getToken())
                                                    .tag(this)
                                                    .params("commentID",comments.get(position).commentID)
                                                    .execute(new StringCallback() {
                                                        @Override
                                                        public void onSuccess(String s, Call call, Response response) {
                                                            LogUtils.log("deleteMyVideo-----"+s);
                                                            try {
                                                                StateBean bean = JsonUtils.fromJson(s,StateBean.class);
                                                                if (bean.flag.equals("success")){
                                                                    ToastUtils.showToast("删除成功");
                                                                    comments.remove(comment);
                                                                    // The header count is lowered locally so it matches
                                                                    // without another request.
                                                                    totalCount = totalCount-1;
                                                                    notifyDataSetChanged();
                                                                }else {
                                                                    ToastUtils.showToast("删除失败");
                                                                }
                                                            } catch (Exception e) {
                                                                ToastUtils.showToast("删除失败");
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Call call, Response response, Exception e) {
                                                            ToastUtils.showToast("网络异常");
                                                        }
                                                    });
                                        }
                                    }).show();
                        }
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
                commentHolder.infoText.setText(comments.get(position).content);
                commentHolder.nameText.setText(comments.get(position).name);
                // Date and time come as separate fields and are joined with a space.
                commentHolder.timeText.setText(comments.get(position).date+" "+comments.get(position).time);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        /**
         * Holds the views of one list_comment row, looked up once when the holder is created.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder{
            TextView titleText;
            CircularImage avatar;
            TextView nameText;
            TextView timeText;
            TextView infoText;
            LinearLayout container;
            public CommentViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.ll_all);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                avatar = (CircularImage) itemView.findViewById(R.id.iv_header);
                infoText = (TextView) itemView.findViewById(R.id.tv_info);
            }
        }
    }
}
