/*
 * Shows one question with its paged list of answers, and lets the user post a text answer or an
 * image answer. The scroll listener, pull-to-refresh and reloadComments all feed loadComments. It
 * asks for the next page at offset comments.size() and appends the result, so `comments`,
 * loadingMore and allLoaded are the state they share. CommentAdapter renders that list behind a
 * header row for the question, with a footer row while a page is pending. An image answer passes
 * through a permission check, the camera or gallery, uploadImage (token request, then Qiniu
 * upload) and postImageComment. Each successful post response ends in reloadComments.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.QuestionBean;
import com.syretec.dnapp.bean.QuestionCommentBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.FileUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * DN问答详情
 */
public class QuestionDetailsActivity extends BaseActivity {

    /**
     * Overlay shown while the first page or a post is in flight; each response or error hides it
     * again.
     */
    private FrameLayout loadingLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CommentAdapter adapter;
    private ImageView toTopImage;
    private RelativeLayout commentLayout;
    private QuestionBean.Project project;
    private ButtomDialogView dialog;
    private EditText commentEdit;
    /**
     * Total answer count from the last page response, kept as text for the header. It stays empty
     * until a page arrives, which the header shows as "0 条评论".
     */
    private String commentCount = "";
    /**
     * Local file to upload. The camera branch sets it before launching the camera and
     * onActivityResult reads it back; the gallery branch fills it from the media query.
     */
    private String imagePath;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private final int pickImageRequestCode = 160;
    private final int captureRequestCode = 161;
    private ImageView chooseImage;
    /**
     * Public address of the last uploaded image, built from FILE_URL and the upload key.
     */
    private String imageUrl;

    /**
     * Answers loaded so far in server order. Adapter row p shows element p - 1, because row 0 is
     * the header.
     */
    private ArrayList<QuestionCommentBean.Comment> comments = new ArrayList<>();
    /** Tags the answer page requests, so a reload drops a pending page but not a posted answer. */
    private final Object commentPages = new Object();
    /**
     * True while a page request is pending. It stops the scroll listener from sending a second
     * request for the same offset, and it makes the adapter add the footer row.
     */
    private boolean loadingMore = false;
    /**
     * Set once the held answers equal the server's total. After that, scrolling asks for no more
     * pages until a refresh clears it.
     */
    private boolean allLoaded = false;

    @Override
    protected void initConfig() {
        // The question passed under the "info" extra. Every request below sends its id, so the
        // screen needs this extra to be present.
        project = (QuestionBean.Project) getIntent().getSerializableExtra("info");
    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_question_details);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle bundle) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // Stays visible until the first page response or error hides it.
        AppUtils.setViewVisible(loadingLayout, true);

        toTopImage = (ImageView) findViewById(R.id.iv_to_top);
        commentLayout = (RelativeLayout) findViewById(R.id.rl_comment);
        chooseImage = (ImageView) findViewById(R.id.iv_choose_img);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_main_yellow);

        // Requests the next page when the last visible row is within two rows of the end. Example:
        // with 20 answers the count is 21. Last visible 18 gives 21 < 21, which is false; last
        // visible 19 gives 21 < 22, so a load starts. No explicit first load exists. RecyclerView
        // reports a 0,0 scroll when the visible range changes after layout, so with only the
        // header (count 1, last visible 0) the test 1 < 3 sends the first request.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = manager.getItemCount();
                int lastVisibleItem = manager.findLastVisibleItemPosition();
                if (!loadingMore && (totalItemCount < lastVisibleItem + 3)
                        && !allLoaded) {
                    loadComments();
                    // Set after the call is safe because the response arrives later.
                    // notifyDataSetChanged then adds the footer row that getItemCount now counts.
                    loadingMore = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pending page is cancelled before clearing, so an old page cannot land in the
                // emptied list. The list is cleared before loadComments, so the new request starts
                // at offset 0.
                OkGo.getInstance().cancelTag(commentPages);
                comments.clear();
                allLoaded = false;
                loadingMore = true;
                adapter.notifyDataSetChanged();
                loadComments();
            }
        });

        adapter = new CommentAdapter();
        recyclerView.setAdapter(adapter);

        toTopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 1 is the first answer, just below the header. The offset call pins it
                // flush to the top instead of merely into view.
                recyclerView.scrollToPosition(1);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(1, 0);
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });

        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });

        // Sent once each time initData runs; its response is ignored.
        increaseBrowseCount();
    }

    /**
     * 刷新评论列表
     */
    public void reloadComments() {
        // Same steps as pull-to-refresh, but it also shows the overlay. Both post methods call it
        // so the new answer appears.
        AppUtils.setViewVisible(loadingLayout, true);
        OkGo.getInstance().cancelTag(commentPages);
        comments.clear();
        allLoaded = false;
        loadingMore = true;
        adapter.notifyDataSetChanged();
        loadComments();
    }

    /**
     * 显示选择图片窗口
     */
    private void showImagePicker() {
        // Storage to read gallery files, and the camera to take a photo. The action sheet opens
        // only from onFinish; the other callbacks do nothing.
        List<PermissionItem> permissions = new ArrayList<>();
        permissions.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, "内存", R.drawable.permission_ic_location));
        permissions.add(new PermissionItem(Manifest.permission.CAMERA, "拍照", R.drawable.permission_ic_location));

        HiPermission.create(this).permissions(permissions).checkMutiPermission(new PermissionCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onFinish() {
                new ActionSheetDialog(QuestionDetailsActivity.this)
                        .builder()
                        .setTitle("更换头像")
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // The timestamp gives each capture its own file in the
                                        // cache folder, and mkdirs creates that folder if it is
                                        // absent.
                                        imagePath = FileUtils.getCachePath() + "cacheImage" + File.separator + "shareImage_" + System.currentTimeMillis() + ".jpg";
                                        File file = new File(imagePath);
                                        file.getParentFile().mkdirs();
                                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//"android.media.action.IMAGE_CAPTURE"
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AppUtils.getContext(), "com.syretec.dnapp.fileProvider", file));
                                        } else {
                                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                        }
                                        startActivityForResult(captureIntent, captureRequestCode);
                                    }
                                })
                        .addSheetItem("在相册中选择", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(galleryIntent,
                                                pickImageRequestCode);
                                    }
                                }).show();
            }

            @Override
            public void onDeny(String permission, int position) {
            }

            @Override
            public void onGuarantee(String permission, int position) {
            }
        });
    }

    /**
     * 评论对话框
     */
    private void showCommentDialog() {
        // A new dialog view is built on each open. commentEdit and dialog are overwritten, so the
        // send handler and postTextComment's callback act on the latest dialog.
        View view = View.inflate(AppUtils.getContext(), R.layout.dialog_comments, null);

        commentEdit = (EditText) view.findViewById(R.id.et_comment);
        TextView sendButton = (TextView) view.findViewById(R.id.tv_send);
        TextView cancelButton = (TextView) view.findViewById(R.id.tv_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is trimmed to empty and rejected with a toast instead of
                // being posted.
                String comment = commentEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(comment)) {
                    postTextComment(comment);
                } else {
                    ToastUtils.showToast("请输入内容");
                }
            }
        });

        dialog = new ButtomDialogView(this, view, true, true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        showSoftInput(view);
    }

    /**
     * 增加浏览量
     */
    private void increaseBrowseCount() {
        // Fire-and-forget browse counter. It is tagged with the activity rather than commentPages,
        // so refreshes never cancel it.
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postAnQuIncreaseBrowse")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("id", project.id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        onResponse(s, call, response);
                    }

                    public void onResponse(String s, Call call, Response response) {
                    }
                });
    }

    /**
     * 加载评论列表
     */
    private void loadComments() {
        // The offset is the number of answers already held, so pages follow on without gaps.
        // Example: after two full pages of 20, start is 40.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAnQuCommentsList")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(commentPages)
                .params("id", project.id)
                .params("start", comments.size())
                .params("count", 20).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                onResponse(s, call, response);
            }

            public void onResponse(String s, Call call, Response response) {
                LogUtils.log("getAnQuCommentsList-----" + s);
                try {
                    QuestionCommentBean commentBean = JsonUtils.fromJson(s, QuestionCommentBean.class);
                    // A missing flag or unparsable body throws into the catch below, which shows
                    // the same toast as a non-success flag.
                    if (commentBean.flag.equals("success")) {
                        comments.addAll(commentBean.list);

                        // Exact equality with the server total ends paging. Example: total 45
                        // arrives as pages of 20, 20 and 5, and the third page makes the size 45.
                        if (comments.size() == commentBean.allCount) {
                            allLoaded = true;
                        }
                        commentCount = commentBean.allCount + "";
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast("数据异常");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                }

                // Reset after the try, so a bad response still ends the loading state and lets
                // scrolling request again.
                loadingMore = false;
                swipeRefreshLayout.setRefreshing(false);
                AppUtils.setViewVisible(loadingLayout, false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);

                ToastUtils.showToast("网络异常");
                loadingMore = false;
                // Redraws so the footer row disappears now that loadingMore is false.
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                AppUtils.setViewVisible(loadingLayout, false);
            }
        });
    }

    /**
     * 发送图片
     *
     * @param url 图片地址
     */
    public void postImageComment(String url) {
        // Posts an answer that carries only an image address, with the "countent" text left empty.
        // Any parsed response reloads the list; a network error only hides the overlay.
        AppUtils.setViewVisible(loadingLayout, true);

        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postAnQuestion")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("id", project.id)
                .params("countent", "")
                .params("anquImage", url)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        onResponse(s, call, response);
                    }

                    public void onResponse(String s, Call call, Response response) {
                        LogUtils.log("postAnQuestion-----" + s);
                        try {
                            StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                            if (stateBean.flag.equals("success")) {
                                ToastUtils.showToast("评论成功");
                            } else {
                                ToastUtils.showToast("评论失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("评论失败");
                        }

                        AppUtils.setViewVisible(loadingLayout, false);
                        // reloadComments shows the overlay again straight after it was hidden, and
                        // keeps it up until the fresh first page arrives.
                        reloadComments();
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                        ToastUtils.showToast("网络异常");
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    /**
     * 发送文字评论
     *
     * @param comment 评论内容
     */
    public void postTextComment(String comment) {
        // Posts a text-only answer with an empty image field. The dialog closes only after a
        // response; on a network error it stays open with the text intact, so the user can send
        // again.
        AppUtils.setViewVisible(loadingLayout, true);

        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postAnQuestion")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("id", project.id)
                .params("countent", comment)
                .params("anquImage", "")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        onResponse(s, call, response);
                    }

                    public void onResponse(String s, Call call, Response response) {
                        LogUtils.log("postAnQuestion-----" + s);
                        try {
                            StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                            if (stateBean.flag.equals("success")) {
                                ToastUtils.showToast("评论成功");
                            } else {
                                ToastUtils.showToast("评论失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("评论失败");
                        }

                        dialog.dismiss();
                        AppUtils.setViewVisible(loadingLayout, false);
                        hideSoftInput();
                        // The list is reloaded whether the server flag was success or not.
                        reloadComments();
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                        ToastUtils.showToast("网络异常");
                        hideSoftInput();
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the gallery item's file path from the MediaStore DATA column and starts the upload
        // from that path.
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = this.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imagePath = cursor.getString(columnIndex);
            ToastUtils.showToast("图片上传中。。。");
            uploadImage(imagePath);
            cursor.close();
        }
        // The camera writes to the EXTRA_OUTPUT file set before launch and may return no data
        // Intent. So the upload reuses imagePath from that step. Any result other than
        // RESULT_CANCELED counts as taken.
        if (requestCode == captureRequestCode && resultCode != RESULT_CANCELED) {
            uploadImage(imagePath);
        }
    }

    /**
     * 上传图片
     *
     * @param imagePath 图片路径
     */
    private void uploadImage(final String imagePath) {
        // Two steps. First it asks the server for a Qiniu upload token, then it uploads the file
        // with that token. On success it posts the image answer; any failure along the way ends in
        // the same "upload failed" toast.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("uploadType", "image").execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                onResponse(s, call, response);
            }

            public void onResponse(String s, Call call, Response response) {
                LogUtils.log("getDNVideoToken-----" + s);
                try {
                    GetQiniuTokenBean tokenBean = JsonUtils.fromJson(s, GetQiniuTokenBean.class);
                    if (tokenBean.flag.equals("success")) {
                        // Files over the 1 MB put threshold go up in 512 KB chunks over HTTPS,
                        // with a 10 s connect timeout and a 60 s response timeout.
                        Configuration config = new Configuration.Builder()
                                .chunkSize(512 * 1024)
                                .putThreshhold(1024 * 1024)
                                .connectTimeout(10)
                                .useHttps(true)
                                .responseTimeout(60)
                                .build();
                        UploadManager manager = new UploadManager(config);

                        // The user id is joined with the current milliseconds, so one user's
                        // uploads get distinct keys. Example: id "u7" at 123456 ms gives
                        // "u7123456".
                        final String key = UserSessionStore.getUserId() + System.currentTimeMillis();

                        // The final null passes no upload options. complete receives the stored
                        // key, which shadows the local key of the same value.
                        manager.put(new File(imagePath), key, tokenBean.qiniuToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {

                                if (info.isOK()) {
                                    ToastUtils.showToast("图片上传成功");

                                    // The public address is the file host plus the key. It becomes
                                    // the image answer's content.
                                    imageUrl = AppConstants.FILE_URL + key;
                                    postImageComment(imageUrl);
                                } else {
                                    ToastUtils.showToast("图片上传失败");
                                }
                            }
                        }, null);
                    } else {
                        ToastUtils.showToast("图片上传失败");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("图片上传失败");
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);

                ToastUtils.showToast("图片上传失败");
            }
        });

    }

    /**
     * Row 0 is the question header, rows 1 to n are the n answers, and while loadingMore is true
     * row n + 1 is the footer. View types 0, 1 and 2 match those rows.
     */
    private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_q_comment_header, parent, false);
                    return new HeaderViewHolder(view);
                }

                case 1: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_q_comment, parent, false);
                    return new CommentViewHolder(view);
                }

                case 2: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(view);
                }

                default: {
                    return new CommentViewHolder(null);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CommentViewHolder) {
                final CommentViewHolder commentHolder = (CommentViewHolder) holder;
                // Subtracts one because the header takes row 0.
                final QuestionCommentBean.Comment comment = comments.get(position - 1);
                commentHolder.nameView.setText(comment.name);
                commentHolder.timeView.setText(comment.time);
                // Holders are reused, so each branch sets both visibilities. The image branch also
                // clears the text, so a reused row never shows stale content from another answer.
                if (TextUtils.isEmpty(comment.anquImage) || comment.anquImage == null) {
                    commentHolder.imageView.setVisibility(View.GONE);
                    commentHolder.contentView.setVisibility(View.VISIBLE);
                    commentHolder.contentView.setText(comment.countent);
                } else {
                    commentHolder.contentView.setText("");
                    commentHolder.imageView.setVisibility(View.VISIBLE);
                    commentHolder.contentView.setVisibility(View.GONE);
                    Glide.with(AppUtils.getContext()).load(comment.anquImage).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.imageView);
                    commentHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> urls = new ArrayList<>();
                            urls.add(comment.anquImage);
                            // Opens the single image at index 0 in the photo browser, using this
                            // row's image view.
                            PhotoBrowseActivity.start(QuestionDetailsActivity.this, urls, 0, commentHolder.imageView);
                        }
                    });
                }
                Glide.with(AppUtils.getContext()).load(comment.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.avatar);
            } else if (holder instanceof HeaderViewHolder) {
                final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                if (project != null) {
                    // Before any page has arrived commentCount is empty, so the header shows zero.
                    if (commentCount!=null&&!TextUtils.isEmpty(commentCount) ) {
                        headerHolder.commentCountView.setText(commentCount + " 条评论");
                    } else {
                        headerHolder.commentCountView.setText("0 条评论");
                    }

                    headerHolder.nameView.setText(project.name);
                    headerHolder.contentView.setText(project.content);
                    headerHolder.timeView.setText(project.time);
                    // Without an image address the header image is hidden; otherwise it is loaded
                    // and opens the photo browser on tap.
                    if (!TextUtils.isEmpty(project.anquImage) && project.anquImage != null) {
                        headerHolder.imageView.setVisibility(View.VISIBLE);
                        Glide.with(AppUtils.getContext()).load(project.anquImage).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(headerHolder.imageView);
                        headerHolder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<String> urls = new ArrayList<>();
                                urls.add(project.anquImage);
                                PhotoBrowseActivity.start(QuestionDetailsActivity.this, urls, 0, headerHolder.imageView);
                            }
                        });
                    } else {
                        headerHolder.imageView.setVisibility(View.GONE);
                    }
                    Glide.with(AppUtils.getContext()).load(project.headPortrait).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(headerHolder.avatar);
                }

            } else if (holder instanceof FooterViewHolder) {

            }
        }

        @Override
        public int getItemCount() {
            // Adds one for the header, plus one for the footer while a page is pending. Example:
            // 20 answers give 22 rows while loading and 21 otherwise.
            return loadingMore ? comments.size() + 2 : comments.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is checked before the header test, so with no answers and a page pending,
            // row 1 is the footer.
            if (loadingMore && position == comments.size() + 1) {
                return 2;
            }

            if (position == 0) {
                return 0;
            }

            return 1;
        }

        /**
         * Holds the question row's views: avatar, name, text, time, optional image and answer
         * count.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            CircularImage avatar;
            TextView nameView;
            TextView contentView;
            TextView timeView;
            ImageView imageView;
            TextView commentCountView;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                avatar = (CircularImage) itemView.findViewById(R.id.iv_header);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                contentView = (TextView) itemView.findViewById(R.id.tv_content);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
                commentCountView = (TextView) itemView.findViewById(R.id.tv_comment_count);
            }
        }

        /**
         * Holds one answer row's views. Either the text or the image is visible, depending on
         * whether the answer has an image address.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {

            CircularImage avatar;
            TextView nameView;
            TextView contentView;
            TextView timeView;
            ImageView imageView;

            public CommentViewHolder(View itemView) {
                super(itemView);
                avatar = (CircularImage) itemView.findViewById(R.id.iv_header);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                contentView = (TextView) itemView.findViewById(R.id.tv_content);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                imageView = (ImageView) itemView.findViewById(R.id.iv_img);
            }
        }

        /**
         * Row shown while a page is loading; it needs no binding.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
