/*
 * Screen for publishing a new course video or editing an existing one. The user picks a video from
 * the media store, and it is uploaded to Qiniu cloud storage with a progress bar. The user also
 * picks a cover, can upload extra course images, and fills in title, intro, subject, grade and
 * charge mode before saving. A PublishVideoPresenter handles permissions, tokens and the final
 * save, and it reaches back through the PublishVideoView methods to switch between the form, a
 * no-network pane and an identity prompt. Form state lives in fields that the save button checks
 * and the build*Bean methods copy into a request bean; activity results 1000 (video), 2000
 * (images) and 4000 (cover) feed them.
 */
package com.syretec.dnapp.activity.publishvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.AgreementActivity;
import com.syretec.dnapp.activity.ChooseVideoBgActivity;
import com.syretec.dnapp.activity.IdentifyActivity;
import com.syretec.dnapp.activity.ImageLookActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.ImageGridAdapter;
import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.PublishVideoBean;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.bean.VideoList;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.ItemVideoView;
import com.syretec.dnapp.view.MyGridView;
import com.syretec.dnapp.view.WheelViewMe;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PublishVideoActivity extends BaseActivity implements PublishVideoView {

    /**
     * Full-screen loading overlay toggled by showLoading, hideLoading and the retry button; it is
     * separate from loadingLayout, which frames the video upload panel.
     */
    private View loadingView;
    /**
     * Three panes that the show* callbacks switch between: the form, the no-network retry pane and
     * the identity-verification prompt.
     */
    private View scrollView,noNetView,noIdentifyView;
    private MyGridView imageGrid;
    /**
     * URLs of course images shown in the grid. The same list object is handed to the adapter, so
     * changes here appear after notifyDataSetChanged. It is serialized into courseImages on save.
     */
    private ArrayList<String> imageList = new ArrayList<>();
    private ImageGridAdapter imageAdapter;
    private SeekBar progressBar;
    /**
     * Holds whichever bottom wheel dialog was opened last; each show*Dialog replaces it, and the
     * cancel and ok handlers dismiss through this field.
     */
    private ButtomDialogView dialog;

    /**
     * Items of the wheel dialog opened most recently. Every show*Dialog rebuilds it, so an ok
     * handler reads the list of its own dialog as long as only one dialog is open at a time.
     */
    private ArrayList<String> wheelItems;


    private ImageView gifView,checkIcon;
    private ItemVideoView videoView;
    private TextView agreementText,priceText,chooseVideoText,changeImgText,plusText,minusText,freeText,courseText,gradeText,saveText,publishInfoText;
    private LinearLayout checkLayout,courseLayout,gradeLayout,loadingLayout,typeLayout;
    private PublishVideoPresenter presenter;

    /**
     * Chosen grade, subject and charge mode. Each is null until chosen or prefilled, and the save
     * check rejects that. chargeType is set only to "free" or "charge".
     */
    private String grade,subjects,chargeType;
    private EditText titleEdit,introEdit;

    /**
     * Local file path of the picked video, resolved in onActivityResult and read when the upload
     * starts.
     */
    private String videoPath;
    /**
     * Read by the upload's cancellation signal from the uploader's thread, hence volatile;
     * onDestroy sets it to stop a transfer that is still running.
     */
    private volatile boolean uploadCancelled = false;
    private UploadManager uploadManager;

    /**
     * Remote URLs of the uploaded video and the chosen cover. Both must be non-empty to save, and
     * a non-null videoUrl makes back press ask for confirmation.
     */
    private String videoUrl,coverUrl;
    /**
     * Record passed in through the "info" extra; its _id identifies the record to update, so it
     * must be set whenever mode is "edit".
     */
    private VideoList videoList;
    /**
     * "add" inserts a new record on save; showVideoInfo may switch it to "edit", which takes the
     * update path instead.
     */
    private String mode = "add";
    /**
     * Request code shared by the image grid adapter and the grid's item clicks; results carrying
     * it are handled in onActivityResult.
     */
    private int imageRequestCode = 2000;

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_publish_video);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#ffc72f"));
        loadingView = findViewById(R.id.loading);
        noNetView = findViewById(R.id.rl_nonet);
        gifView = (ImageView) this.findViewById(R.id.gif);
        videoView = (ItemVideoView) this.findViewById(R.id.detail_videoView);

        imageGrid = (MyGridView) findViewById(R.id.gv_kinder_image);
        imageAdapter = new ImageGridAdapter(this, imageList, imageRequestCode);
        // Binds the adapter and a tap handler that opens the image viewer at the tapped position.
        setupImageGrid(imageGrid, imageAdapter, imageList, imageRequestCode);


        progressBar = (SeekBar) this.findViewById(R.id.seekBar);
        // The SeekBar only displays upload progress, so clicks, touches, selection and focus are
        // all turned off.
        progressBar.setClickable(false);
        progressBar.setEnabled(false);
        progressBar.setSelected(false);
        progressBar.setFocusable(false);

        scrollView = findViewById(R.id.scroll);
        noIdentifyView = findViewById(R.id.view_no_identify);

        agreementText = (TextView) this.findViewById(R.id.tv_agreement);
        priceText = (TextView) this.findViewById(R.id.et_prize);
        titleEdit = (EditText) this.findViewById(R.id.et_title);
        introEdit = (EditText) this.findViewById(R.id.et_intro);
        chooseVideoText = (TextView) this.findViewById(R.id.tv_choose_video);
        changeImgText = (TextView) this.findViewById(R.id.tv_change_img);
        freeText = (TextView) this.findViewById(R.id.tv_is_free);
        courseText = (TextView) this.findViewById(R.id.tv_course);
        gradeText = (TextView) this.findViewById(R.id.tv_grade);
        saveText = (TextView) this.findViewById(R.id.tv_save);
        plusText = (TextView) this.findViewById(R.id.tv_jia);
        minusText = (TextView) this.findViewById(R.id.tv_jian);
        publishInfoText = (TextView) this.findViewById(R.id.tv_publish_info);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AppUtils.getContext(),AgreementActivity.class));
            }
        });

        checkIcon = (ImageView) this.findViewById(R.id.iv_check);
        checkLayout = (LinearLayout) this.findViewById(R.id.ll_check);
        courseLayout = (LinearLayout) this.findViewById(R.id.ll_course);
        gradeLayout = (LinearLayout) this.findViewById(R.id.ll_grade);
        typeLayout = (LinearLayout) this.findViewById(R.id.ll_type);
        loadingLayout = (LinearLayout) this.findViewById(R.id.ll_publish_loading);
        // Listeners read presenter only when clicked, so binding them before the presenter exists
        // is fine.
        bindListeners();
        presenter = new PublishVideoPresenter(this,this);
        // Started last so every view field is assigned before any PublishVideoView callback can
        // touch it.
        presenter.loadAuditInfo();

    }

    private void bindListeners() {

        // The agreement box starts checked; saving is refused while it is unchecked.
        checkIcon.setSelected(true);
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(checkIcon.isSelected()){
                    checkIcon.setSelected(false);
                }else {
                    checkIcon.setSelected(true);
                }

            }
        });

        chooseVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking goes through the presenter's permission check rather than opening the
                // picker directly.
                presenter.checkPermission();
            }
        });



        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradeDialog();
            }
        });

        courseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCourseDialog();
            }
        });

        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChargeDialog();
            }
        });

        plusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A price text that is not a whole number counts as 0. Pressing plus also switches
                // the mode to charged, so a free "0" becomes "1" and charged.
                String text = priceText.getText().toString().trim();
                int price = text.matches("[0-9]+") ? Integer.parseInt(text) : 0;
                priceText.setText(""+(price+1));
                freeText.setText("收费");
                chargeType = "charge";
            }
        });

        minusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrement stops at 1, so the stepper never brings a price down to 0: "3" becomes
                // "2" and "1" stays "1". Non-numeric text counts as 0 and is left unchanged.
                String text = priceText.getText().toString().trim();
                int price = text.matches("[0-9]+") ? Integer.parseInt(text) : 0;
                if(price>1) {
                    priceText.setText("" + (price - 1));
                }
            }
        });

        changeImgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PublishVideoActivity.this, ChooseVideoBgActivity.class);
                // Cover chooser; its result comes back under code 4000 with the picked image URL
                // in the "img" extra.
                startActivityForResult(intent, 4000);
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in form order and return at the first failure, so the user sees one
                // toast naming the first missing field.
                if(!checkIcon.isSelected()){
                    ToastUtils.showToast("请同意并接受上传协议");
                    return;
                }

                if(TextUtils.isEmpty(videoUrl)){
                    ToastUtils.showToast("请添加课程相应视频");
                    return;
                }

                if(TextUtils.isEmpty(titleEdit.getText().toString().trim())){
                    ToastUtils.showToast("请填写视频名称");
                    return;
                }

                if(TextUtils.isEmpty(introEdit.getText().toString().trim())){
                    ToastUtils.showToast("请填写视频简介");
                    return;
                }

                if(TextUtils.isEmpty(subjects)){
                    ToastUtils.showToast("请选择课程");
                    return;
                }

                if(TextUtils.isEmpty(grade)){
                    ToastUtils.showToast("请选择年级");
                    return;
                }

                if(TextUtils.isEmpty(chargeType)){
                    ToastUtils.showToast("请选择收费模式");
                    return;
                }

                if(TextUtils.isEmpty(coverUrl)){
                    ToastUtils.showToast("请选择视频封面");
                    return;
                }

                // A charged course needs a positive whole price. The pattern accepts "5" and "05"
                // but rejects "0", "00", "" and "2.5". chargeType is non-empty here because of the
                // check above.
                if( chargeType.equals("charge") && !priceText.getText().toString().trim().matches("0*[1-9][0-9]*")){
                    ToastUtils.showToast("请填写课程价格");
                    return;
                }


                // mode decides which presenter save runs; only "edit" takes uploadCourse.
                if(mode.equals("edit")){
                    presenter.uploadCourse();
                }else {
                    presenter.uploadVideo();
                }

            }
        });

    }


    /**
     * Builds a bottom wheel dialog listing grade names from the JSON list saved under the
     * DNAPP_GRADE preference. Ok stores the highlighted item both in gradeText and in grade.
     */
    private void showGradeDialog() {
        View contentView = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = (WheelViewMe) contentView.findViewById(R.id.main_wv);
        wheelItems = new ArrayList<String>();

        TextView cancel =  (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView ok =  (TextView) contentView.findViewById(R.id.tv_ok);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // getSeletedIndex is used as an index into wheelItems, so the list given to
                // setItems below must be this same list.
                gradeText.setText(wheelItems.get(wheelView.getSeletedIndex()));
                grade = wheelItems.get(wheelView.getSeletedIndex());
            }
        });

        // The stored JSON is parsed into a StrsBean, whose strs list supplies the choices in
        // display order.
        StrsBean strs = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_GRADE"), StrsBean.class);
        for(int i=0;i<strs.strs.size();i++){
            wheelItems.add(strs.strs.get(i));
        }

        wheelView.setOffset(1);
        wheelView.setItems(wheelItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {

            }
        });

        // The dialog field now points at this dialog, which the cancel and ok handlers above
        // dismiss when clicked.
        dialog = new ButtomDialogView(this, contentView, true, true);
        dialog.show();
    }


    /**
     * Same as the grade dialog, but it lists subject names from the DNAPP_LABELS preference and
     * fills courseText and subjects.
     */
    private void showCourseDialog() {
        View contentView = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = (WheelViewMe) contentView.findViewById(R.id.main_wv);
        wheelItems = new ArrayList<String>();

        TextView cancel =  (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView ok =  (TextView) contentView.findViewById(R.id.tv_ok);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                courseText.setText(wheelItems.get(wheelView.getSeletedIndex()));
                subjects = wheelItems.get(wheelView.getSeletedIndex());
            }
        });

        StrsBean strs = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_LABELS"), StrsBean.class);
        for(int i=0;i<strs.strs.size();i++){
            wheelItems.add(strs.strs.get(i));
        }

        wheelView.setOffset(1);
        wheelView.setItems(wheelItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {

            }
        });

        dialog = new ButtomDialogView(this, contentView, true, true);
        dialog.show();
    }


    /**
     * Offers two fixed choices. Picking "免费" sets chargeType to "free" and the price to "0".
     * Picking the other sets "charge" with a default price of "5", overwriting any price typed
     * before.
     */
    private void showChargeDialog() {
        View contentView = View.inflate(AppUtils.getContext(), R.layout.dialog_wheel, null);
        final WheelViewMe wheelView = (WheelViewMe) contentView.findViewById(R.id.main_wv);
        wheelItems = new ArrayList<String>();

        TextView cancel =  (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView ok =  (TextView) contentView.findViewById(R.id.tv_ok);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                freeText.setText(wheelItems.get(wheelView.getSeletedIndex()));
                if(wheelItems.get(wheelView.getSeletedIndex()).equals("免费")){
                    chargeType = "free";
                    priceText.setText("0");
                }else {
                    chargeType = "charge";
                    priceText.setText("5");
                }
            }
        });


        wheelItems.add("免费");
        wheelItems.add("收费");

        wheelView.setOffset(1);
        wheelView.setItems(wheelItems);
        wheelView.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {

            }
        });

        dialog = new ButtomDialogView(this, contentView, true, true);
        dialog.show();
    }



    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops playback when the screen leaves the foreground; any exception from the video
            // view is ignored.
            videoView.resetView();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {

        // Once a video URL exists, whether uploaded or prefilled, leaving would drop the form, so
        // the user must confirm. The negative button only closes the dialog.
        if(videoUrl!=null){
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("确定取消编辑视频信息？");

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "取消编辑",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.show();
        }else {
            finish();
            super.onBackPressed();
        }
    }



    /**
     * Uploads the file at videoPath under key with token and drives progressBar from the progress
     * callback. On success, videoUrl becomes FILE_URL plus key, and the player gets the same URL
     * with a frame-snapshot query appended as its preview. On failure the picker text is restored.
     * The loading layout is hidden in both cases.
     */
    private void uploadVideo(String token,String key) {

        // Files above the 1 MiB put threshold are sent in 512 KiB chunks over HTTPS; the connect
        // timeout is 10 s and the response timeout 60 s.
        Configuration config = new Configuration.Builder()
                .chunkSize(512 * 1024)
                .putThreshhold(1024 * 1024)
                .connectTimeout(10) // 超时时间
                .useHttps(true)  // 是否https上传
                .responseTimeout(60)
                .build();

        progressBar.setProgress(0);
        progressBar.setMax(100);

        // Kept in a field; stopping the transfer goes through uploadCancelled, not through this
        // manager.
        uploadManager = new UploadManager(config);
        uploadManager.put(new File(videoPath), key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo response, JSONObject res) {
                        LogUtils.log(AppConstants.FILE_URL+key);
                        if (response.isOK()) {
                            ToastUtils.showToast("视频上传成功");
                            // The key is the one supplied with the token, so the public URL is
                            // FILE_URL followed by it.
                            videoUrl = AppConstants.FILE_URL+key;
                            videoView.setVideoUrl(videoPath,videoUrl+"?vframe/png/offset/1");
                            videoView.setCanSee(true);

                            changeImgText.setVisibility(View.VISIBLE);
                            chooseVideoText.setVisibility(View.GONE);
                            publishInfoText.setVisibility(View.GONE);
                            gifView.setVisibility(View.GONE);

                        } else {
                            ToastUtils.showToast("视频上传失败");
                            chooseVideoText.setText("选择视频");
                            chooseVideoText.setVisibility(View.VISIBLE);
                            publishInfoText.setVisibility(View.GONE);
                            gifView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, new UploadOptions(null, null, false,

                new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        LogUtils.log(key + ": " + percent);

                        // percent runs from 0 to 1 and is scaled to the bar's max of 100,
                        // truncating: 0.375 becomes 37.
                        progressBar.setProgress((int)(100*percent));

                    }
                }, new UpCancellationSignal() {

            @Override
            public boolean isCancelled() {
                // The uploader polls this; once onDestroy sets it, the transfer is abandoned.
                return uploadCancelled;
            }

        }));

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Video picker result. The content URI is resolved to a file path through the media
        // store's _data column; if the query returns no cursor, the URI's own path is used. A
        // token is requested in both branches. If the cursor has no rows, videoPath keeps its
        // previous value.
        if (requestCode == 1000 && resultCode == RESULT_OK) {

            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    videoPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    LogUtils.log(videoPath+"---videoPath");
                }
                cursor.close();
                presenter.loadVideoToken();
            } else {
                videoPath = uri.getPath();
                presenter.loadVideoToken();
            }
        }

        // Result carrying "photos". With selectType true, the returned list replaces imageList
        // outright; otherwise the entries are local paths that are uploaded and appended as URLs.
        if (requestCode == imageRequestCode && resultCode == RESULT_OK && data.hasExtra("photos")) {
            ArrayList<String> photos = data.getStringArrayListExtra("photos");
            boolean delete = data.getBooleanExtra("selectType", false);
            if (delete) {
                imageList.clear();
                imageList.addAll(photos);
                imageAdapter.notifyDataSetChanged();
            } else {
                uploadImages(imageAdapter, imageList, photos);
            }

        }

        // Cover chooser result; the URL is stored for saving and shown as the player's cover.
        if (requestCode == 4000 && resultCode == RESULT_OK ) {
            coverUrl = data.getStringExtra("img");

            videoView.setImgUrl(coverUrl);
        }
    }

    /**
     * For each local photo it fetches an image upload token from getDNVideoToken. It then uploads
     * under a key made of the user ID and the current millisecond time, and on success appends
     * FILE_URL plus key to imagePaths and refreshes the adapter. Photos are handled by independent
     * async requests, so URLs are appended in completion order, and a failed photo is skipped
     * after a toast.
     */
    private void uploadImages(final ImageGridAdapter adapter, final ArrayList<String> imagePaths, final ArrayList<String> photos) {

        /** 先读取七牛云token --> 上传 */
        try {


            for (int i = 0; i < photos.size(); i++) {
                // Only one "uploading" toast for the whole batch.
                if(i == 0){
                    ToastUtils.showToast("图片上传中...");
                }
                // Final copy of i so the async callback reads the matching photo.
                final int position = i;
                // Tagged with the activity so the cancelTag call in onDestroy drops pending token
                // requests.
                OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken")
                        .headers("token", UserSessionStore.getToken())  // 统一授权请求头
                        .headers("userID", UserSessionStore.getUserId()) // 统一用户ID请求头
                        .tag(this)
                        .params("uploadType", "image")
                        .execute(new StringCallback() {
                            /** 成功回调 */
                            public void onSuccess(String s, Call call, Response response) {

                                LogUtils.log("getDNVideoToken-----");

                                try {
                                    GetQiniuTokenBean bean = JsonUtils.fromJson(s, GetQiniuTokenBean.class);
                                    // A flag other than "success", or any exception caught below,
                                    // ends this photo with a failure toast.
                                    if (bean.flag.equals("success")) {

                                        /** 七牛云的相关配置 */
                                        Configuration config = new Configuration.Builder()
                                                .chunkSize(512 * 1024)
                                                .putThreshhold(1024 * 1024)
                                                .connectTimeout(10) // 超时时间
                                                .useHttps(true)  // 是否https上传
                                                .responseTimeout(60)
                                                .build();

                                        UploadManager uploadManager = new UploadManager(config);

                                        String imgKey = UserSessionStore.getUserId() + System.currentTimeMillis();


                                        /** 开始上传 */
                                        uploadManager.put(new File(photos.get(position)), imgKey, bean.qiniuToken,
                                                new UpCompletionHandler() {
                                                    @Override
                                                    public void complete(String key, ResponseInfo info, JSONObject res) {
                                                        if (info.isOK()) {

                                                            ToastUtils.showToast("图片上传成功");
                                                            String url = AppConstants.FILE_URL + key;
                                                            imagePaths.add(url);
                                                            adapter.notifyDataSetChanged();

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

        } catch (Exception e) {
            // Catches only errors thrown while queuing the requests; failures inside the callbacks
            // are handled there.
            ToastUtils.showToast("网络开小差了哦~");
        }


    }


    @Override
    public void closePage() {
        // Returns RESULT_OK to the screen that started this one for a result, then closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showUnverified() {
        // Shows the identity prompt with the stored user name; tapping it opens IdentifyActivity
        // and closes this screen.
        noIdentifyView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
        TextView nameText = (TextView) findViewById(R.id.tv_teacher_name);
        nameText.setText(UserSessionStore.getUserName());
        findViewById(R.id.ll_me_no_verrify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PublishVideoActivity.this, IdentifyActivity.class));
                finish();
            }
        });
    }

    @Override
    public void pickVideo() {
        // Opens the system picker on external video media; the result comes back with request code
        // 1000.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent,1000);
    }

    @Override
    public void showVideoInfo() {
        noNetView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        noIdentifyView.setVisibility(View.GONE);
        // Without an "info" extra the form stays empty for a new video. With it, the form is
        // prefilled from the record. mode turns to "edit" only when the "type" extra is also
        // "edit", so prefilling alone still inserts a new record on save.
        if(getIntent().hasExtra("info")) {
            if(getIntent().hasExtra("type") && getIntent().getStringExtra("type").equals("edit")){
                mode = "edit";
                saveText.setText("保存修改");
            }
            videoList = (VideoList) getIntent().getSerializableExtra("info");
            coverUrl= videoList.imageUrl;
            videoUrl = videoList.videoUrl;
            videoView.setVideoUrl(videoList.videoUrl, videoList.imageUrl);
            videoView.setCanSee(true);
            changeImgText.setVisibility(View.VISIBLE);
            chooseVideoText.setVisibility(View.GONE);
            publishInfoText.setVisibility(View.GONE);
            gifView.setVisibility(View.GONE);

            titleEdit.setText(videoList.title);
            freeText.setText(videoList.title);
            // Any chargeType other than "free" is treated as charged and shows the stored price.
            if(videoList.chargeType.equals("free")){
                freeText.setText("免费");
                chargeType = "free";
                priceText.setText("0");
            }else {
                freeText.setText("收费");
                chargeType = "charge";
                priceText.setText(videoList.price+"");
            }

            grade = videoList.grade;
            subjects = videoList.subjects;

            gradeText.setText(videoList.grade);
            courseText.setText(videoList.subjects);

            introEdit.setText(videoList.detail);

            // Only when the record has images, the grid is rebound with a new adapter over the
            // same list; otherwise the grid from initData stays.
            if(videoList.courseImages!=null && videoList.courseImages.size() >0){
                imageList.clear();
                imageList.addAll(videoList.courseImages);
                imageAdapter = new ImageGridAdapter(this, imageList, imageRequestCode);
                setupImageGrid(imageGrid, imageAdapter, imageList, imageRequestCode);
            }
        }
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showUploading() {
        // Shows the upload panel with the animated loading image and a progress bar reset to 0 of
        // 100.
        loadingLayout.setVisibility(View.VISIBLE);
        chooseVideoText.setVisibility(View.GONE);
        publishInfoText.setVisibility(View.VISIBLE);
        publishInfoText.setText("视频上传中，请耐心等待...");
        gifView.setVisibility(View.VISIBLE);
        Glide.with(AppUtils.getContext()).load(R.drawable.loading).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(gifView);
        progressBar.setProgress(0);
        progressBar.setMax(100);
    }

    /**
     * Receives the upload token and key from the presenter and starts the video upload. It sets
     * the same texts as showUploading but leaves loadingLayout and the bar as they are.
     */
    @Override
    public void onTokenReady(GetQiniuTokenBean bean) {
        chooseVideoText.setVisibility(View.GONE);
        publishInfoText.setVisibility(View.VISIBLE);
        publishInfoText.setText("视频上传中，请耐心等待...");
        gifView.setVisibility(View.VISIBLE);
        Glide.with(AppUtils.getContext()).load(R.drawable.loading).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(gifView);
        uploadVideo(bean.qiniuToken,bean.qiniuKey);
    }

    @Override
    public void showUploadFailed() {
        // Same reset as the failure branch of uploadVideo: the picker text returns and the upload
        // panel is hidden.
        ToastUtils.showToast("视频上传失败");
        chooseVideoText.setText("选择视频");
        chooseVideoText.setVisibility(View.VISIBLE);
        publishInfoText.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Precondition: videoList is set. This holds in edit mode, because mode becomes "edit" only
     * inside the "info" branch of showVideoInfo. The price is sent as trimmed text, for example
     * "0" when free.
     */
    @Override
    public PublishVideoBean buildUpdateBean() {
        PublishVideoBean bean = new PublishVideoBean();
        bean.URL = AppConstants.BASE_URL + "/2/xddDN/updateDNVideoInfo";
        bean.Id = videoList._id;
        bean.title = titleEdit.getText().toString().trim();
        bean.detail = introEdit.getText().toString().trim();
        bean.videoUrl = videoUrl;
        bean.grade = grade;
        bean.courseImages = JsonUtils.toJson(imageList);
        bean.imageUrl = coverUrl;
        bean.chargeType = chargeType;
        bean.subjects = subjects;
        bean.price = priceText.getText().toString().trim();
        return bean;
    }

    @Override
    public PublishVideoBean buildInsertBean() {
        PublishVideoBean bean = new PublishVideoBean();
        bean.URL = AppConstants.BASE_URL + "/2/xddDN/insertDNVideoInfo";
        bean.Id = "";
        bean.title = titleEdit.getText().toString().trim();
        bean.detail = introEdit.getText().toString().trim();
        bean.videoUrl = videoUrl;
        bean.grade = grade;
        bean.courseImages = JsonUtils.toJson(imageList);
        bean.imageUrl = coverUrl;
        bean.chargeType = chargeType;
        bean.subjects = subjects;
        bean.price = priceText.getText().toString().trim();
        return bean;
    }

    @Override
    public void showNoNetwork() {
        noIdentifyView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
        // Retry shows the loading overlay and asks the presenter for the audit info again; the
        // listener is set anew each time this pane is shown.
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.setVisibility(View.VISIBLE);
                presenter.loadAuditInfo();
            }
        });
    }

    @Override
    protected void initConfig() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the player; exceptions during teardown are ignored so the rest still runs.
            videoView.resetView();
        } catch (Exception e) {
        }
        try {
            // Cancels token requests tagged with this activity, then flags the running video
            // upload to stop.
            OkGo.getInstance().cancelTag(this);
            uploadCancelled = true;
        } catch (Exception e) {
        }
    }

    /**
     * Binds the adapter to the grid and makes each tap open ImageLookActivity with the whole photo
     * list and the tapped position. It uses requestCode so the viewer's result returns to
     * onActivityResult under that code.
     */
    private void setupImageGrid(GridView gridView, ImageGridAdapter adapter, final ArrayList<String> photos, final int requestCode) {
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PublishVideoActivity.this, ImageLookActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", photos);
                intent.putExtras(bundle);
                intent.putExtra("seleteType", true);
                intent.putExtra("position", position);
                startActivityForResult(intent, requestCode);
                overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
            }
        });
    }
}
