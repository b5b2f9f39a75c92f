/*
 * Lets the signed-in user edit a profile made of nickname, introduction, gender, grade and avatar.
 * initData finds the views, and bindViews fills them from the launching Intent's extras and wires
 * the click handlers. loadUserInfo then fetches the profile from getMySetting, but only when no
 * name extra was passed. A grade tap posts the choice at once to its own endpoint, while nickname,
 * avatar URL, gender and introduction travel together in saveInfo. A new avatar passes through
 * pickImage, onActivityResult and uploadImage, which stores the uploaded file's URL in headerUrl
 * for saveInfo to send; every request carries the userID and token headers from UserSessionStore.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.HeaderInfoBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.event.GradeChangeEvent;
import com.syretec.dnapp.event.UserInfoChangedEvent;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.ButtomDialogView;
import com.syretec.dnapp.view.CircularImage;
import com.syretec.dnapp.view.DialogView;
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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The caller learns of a completed save only through setResult(RESULT_OK) in saveInfo, while grade
 * and profile changes reach other screens as GradeChangeEvent and UserInfoChangedEvent on the
 * default EventBus.
 */
public class EditPersonInfoActivity extends BaseActivity {

    private LinearLayout headerLayout, gradeLayout;
    private TextView saveText, genderText, chooseGenderText, gradeText;
    private FrameLayout loadingLayout;
    private CircularImage headerImage;
    private EditText nameEdit, introEdit;

    private ButtomDialogView bottomDialog;

    /**
     * These hold the values read from the Intent in bindViews, and getStringExtra gives null for a
     * missing key, so they can be null afterwards; saveInfo reads the widgets, not these fields.
     */
    private String name = "";
    private String intro = "";
    private String grade = "";
    private String gender = "";

    /**
     * Sent as headPortrait by saveInfo. It starts as the "header" extra, is replaced by the
     * server's headPortrait in loadUserInfo, and is replaced again after a successful upload in
     * uploadImage.
     */
    private String headerUrl;

    /**
     * Filesystem path taken from the media store DATA column in onActivityResult and handed to
     * uploadImage.
     */
    private String imagePath;
    /**
     * Request code that ties the gallery picker started in pickImage to the branch in
     * onActivityResult; results with any other code skip that branch.
     */
    private final int pickRequestCode = 160;

    @Override
    protected View inflateContentView() {
        // Every view id looked up in initData and in the dialogs comes from this layout or the
        // dialog layouts inflated later.
        return AppUtils.inflateView(R.layout.activity_edit_person_info);
    }

    @Override
    protected void initConfig() {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle bundle) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        // The loading overlay starts hidden; saveInfo shows it while the update request is in
        // flight.
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        AppUtils.setViewVisible(loadingLayout, false);
        gradeLayout = (LinearLayout) findViewById(R.id.ll_grade);
        headerLayout = (LinearLayout) findViewById(R.id.ll_header);
        headerImage = (CircularImage) findViewById(R.id.iv_header);
        nameEdit = (EditText) findViewById(R.id.et_name);
        introEdit = (EditText) findViewById(R.id.et_intro);
        saveText = (TextView) findViewById(R.id.tv_save);
        genderText = (TextView) findViewById(R.id.tv_gender);
        chooseGenderText = (TextView) findViewById(R.id.tv_choose_gender);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        // bindViews must come after the findViewById calls because it writes into those widgets
        // and attaches their listeners. loadUserInfo runs last, so when it does fetch, server
        // values overwrite whatever the Intent supplied.
        bindViews();
        loadUserInfo();
    }

    private void bindViews() {
        try {
            // Each extra is read in its own try block, so an exception while filling one widget
            // still lets the later ones load.
            name = getIntent().getStringExtra("name");
            nameEdit.setText(name);
        } catch (Exception e) {

        }
        try {
            headerUrl = getIntent().getStringExtra("header");
            Glide.with(AppUtils.getContext())
                    .load(headerUrl)
                    .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(headerImage);
        } catch (Exception e) {

        }
        try {
            intro = getIntent().getStringExtra("intro");
            introEdit.setText(intro);
        } catch (Exception e) {

        }
        try {
            grade = getIntent().getStringExtra("grade");
            gradeText.setText(grade);
        } catch (Exception e) {

        }

        // Every tap inflates a fresh dialog view and rebuilds the grade list. gradeDialog and
        // gradeNames are fields of this listener, so the nested listeners created inside onClick
        // can reach them.
        gradeLayout.setOnClickListener(new View.OnClickListener() {

            private DialogView gradeDialog;
            private ArrayList<String> gradeNames;

            @Override
            public void onClick(View v) {
                View view = View.inflate(AppUtils.getContext(), R.layout.dialog_choose_grade, null);
                ImageView cancelImage = (ImageView) view.findViewById(R.id.iv_cancel);
                cancelImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // gradeDialog is assigned just before show at the end of the outer
                        // onClick, so it is already set by the time any tap can reach this
                        // handler.
                        gradeDialog.dismiss();
                    }
                });

                // The thirteen TextViews are matched by position to the thirteen labels below, so
                // tv_1 shows the first label and tv_13 the last. The loop runs to
                // gradeTextViews.size() and calls gradeNames.get(i), so both lists must keep the
                // same length and order.
                ArrayList<TextView> gradeTextViews = new ArrayList<>();
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_1));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_2));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_3));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_4));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_5));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_6));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_7));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_8));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_9));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_10));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_11));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_12));
                gradeTextViews.add((TextView) view.findViewById(R.id.tv_13));

                gradeNames = new ArrayList<>();
                gradeNames.add("一年级");
                gradeNames.add("二年级");
                gradeNames.add("三年级");
                gradeNames.add("四年级");
                gradeNames.add("五年级");
                gradeNames.add("六年级");
                gradeNames.add("初一");
                gradeNames.add("初二");
                gradeNames.add("初三");
                gradeNames.add("高一");
                gradeNames.add("高二");
                gradeNames.add("高三");
                gradeNames.add("幼儿园");

                // Each cell gets its label, a light background and a click listener. The loop
                // variable is copied into the final index so each listener keeps its own position.
                for (int i = 0; i < gradeTextViews.size(); i++) {
                    gradeTextViews.get(i).setText(gradeNames.get(i));
                    gradeTextViews.get(i).setBackgroundColor(Color.parseColor("#F8F8F7"));
                    final int index = i;
                    gradeTextViews.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The label, the NOW_GRADE preference and the GradeChangeEvent are
                            // all updated before the request is sent. Because onError does
                            // nothing, the local choice stays even if the post fails.
                            gradeText.setText(gradeNames.get(index));
                            PreferenceHelper.putString("NOW_GRADE", gradeNames.get(index));
                            gradeDialog.dismiss();
                            EventBus.getDefault().post(new GradeChangeEvent());
                            // The grade is posted on its own here, and saveInfo never sends it.
                            // tag(this) inside this anonymous class tags the request with the
                            // click listener object, not with the activity.
                            OkGo.post(AppConstants.BASE_URL + "/xddDN/postMyGrade")
                                    .headers("userID", UserSessionStore.getUserId())
                                    .headers("token", UserSessionStore.getToken())
                                    .tag(this)
                                    .params("grade", gradeNames.get(index))
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            // The reply body is not parsed, so any response that
                                            // reaches onSuccess triggers the UserInfoChangedEvent
                                            // broadcast.
                                            EventBus.getDefault().post(new UserInfoChangedEvent());
                                        }

                                        @Override
                                        public void onError(Call call, Response response, Exception e) {
                                            super.onError(call, response, e);

                                        }
                                    });
                        }
                    });
                }
                // The dialog is created only after all the listeners are attached, so the cancel
                // and grade handlers find gradeDialog set once the dialog is visible.
                gradeDialog = new DialogView(EditPersonInfoActivity.this, view, true, true);
                gradeDialog.show();
            }
        });

        try {
            // Whatever this label shows when save is tapped is sent as gender, whether it came
            // from this extra, from the server or from the action sheet.
            gender = getIntent().getStringExtra("gender");
            genderText.setText(gender);
        } catch (Exception e) {

        }

        chooseGenderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either sheet item only changes the label, and the which index is ignored.
                // Nothing is sent until saveInfo reads genderText.
                new ActionSheetDialog(EditPersonInfoActivity.this)
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("男", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        genderText.setText("男");
                                    }
                                })
                        .addSheetItem("女", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        genderText.setText("女");
                                    }
                                }).show();
            }
        });

        // Tapping the avatar row starts the permission, pick and upload chain. The new image
        // appears in headerImage only after the upload succeeds.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //圖片选择
                pickImage();
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This must match the code passed to startActivityForResult in pickImage.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK && data != null) {
            // The projection asks for the DATA column alone, and the first row of the result gives
            // the picked image's file path.
            Uri imageUri = data.getData();
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            Cursor c = this.getContentResolver().query(imageUri, filePathColumns, null, null, null);
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(filePathColumns[0]);
            imagePath = c.getString(columnIndex);
            // The toast appears before any network work starts. uploadImage only queues the token
            // request, so the cursor is closed right after the path string has been read.
            ToastUtils.showToast("图片上传中。。。");
            uploadImage(imagePath);
            c.close();
        }
    }

    private void uploadImage(final String path) {
        // This is the first of two steps: fetch an upload token for an image, then hand the file
        // and that token to the Qiniu UploadManager.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("uploadType", "image")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getDNVideoToken-----" + s);
                        try {
                            GetQiniuTokenBean bean = JsonUtils.fromJson(s, GetQiniuTokenBean.class);
                            // A flag other than "success", a parse exception, a network error from
                            // the token request and a failed put all end in the same failure
                            // toast, and headerUrl is left unchanged.
                            if (bean.flag.equals("success")) {
                                // With these settings, a 3 MB file is above the 1 MB threshold and
                                // goes up as six 512 KB chunks, while an 800 KB file is sent in a
                                // single request.
                                Configuration configuration = new Configuration.Builder()
                                        .chunkSize(512 * 1024)        // 分片上传时，每片的大小
                                        .putThreshhold(1024 * 1024)   // 启用分片上传阀值
                                        .connectTimeout(10)           // 链接超时
                                        .useHttps(true)               // 是否使用https上传域名
                                        .responseTimeout(60)          // 服务器响应超时
                                        .build();
                                // The object key is the user id joined with the current
                                // milliseconds. For example, id "42" at 1000 ms gives "421000",
                                // and that same key becomes the tail of the new headerUrl.
                                String key = UserSessionStore.getUserId() + System.currentTimeMillis();
                                UploadManager uploadManager = new UploadManager(configuration);
                                // The final null passes no extra UploadOptions. The completion
                                // handler receives the key used for the upload and builds the
                                // public URL from it.
                                uploadManager.put(new File(path), key, bean.qiniuToken,
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    ToastUtils.showToast("图片上传成功");
                                                    // A successful upload replaces headerUrl.
                                                    // saveInfo sends this field as headPortrait, so the
                                                    // new avatar reaches the profile only when save is
                                                    // tapped afterwards.
                                                    headerUrl = AppConstants.FILE_URL + key;
                                                    LogUtils.log(info.toString());
                                                    LogUtils.log(headerUrl);
                                                    Glide.with(AppUtils.getContext())
                                                            .load(headerUrl)
                                                            .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                                                            .into(headerImage);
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

    private void pickImage() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        // Only READ_EXTERNAL_STORAGE is requested. The label and drawable are what HiPermission
        // shows in its prompt for this item.
        permissionItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, "内存", R.drawable.permission_ic_location));
        HiPermission.create(this)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {
                        // This runs once the permission flow has finished and opens the gallery
                        // picker. The result comes back in onActivityResult under pickRequestCode.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, pickRequestCode);
                    }

                    @Override
                    public void onDeny(String permission, int position) {

                    }

                    @Override
                    public void onGuarantee(String permission, int position) {

                    }
                });

    }

    private void saveInfo() {

        try {
            // Validation runs in order. First the trimmed nickname must not be blank, then the
            // untrimmed text must be 4 to 16 bytes in GBK, where a Chinese character takes 2 bytes
            // and an ASCII character takes 1. For example, "小明" gives 4 bytes and passes, "abc"
            // gives 3 and fails, and nine Chinese characters give 18 and fail.
            if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                ToastUtils.showToast("昵称不能为空");
            } else if (nameEdit.getText().toString().getBytes("GBK").length < 4 || nameEdit.getText().toString().getBytes("GBK").length > 16) {
                ToastUtils.showToast("请输入2-8个汉字/4-16个字符的昵称");
            } else {
                // The overlay is hidden again in both callbacks, and on success that happens even
                // after finish has been called.
                AppUtils.setViewVisible(loadingLayout,true);
                OkGo.post(AppConstants.BASE_URL + "/2/xddDN/updateMySetting")
                        .headers("userID", UserSessionStore.getUserId())
                        .headers("token", UserSessionStore.getToken())
                        .tag(this)
                        .params("name", nameEdit.getText().toString().trim())
                        .params("headPortrait", headerUrl)
                        .params("gender", genderText.getText().toString().trim())
                        .params("personalProfile", introEdit.getText().toString().trim())
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.log("type-----" + s);
                                try {
                                    // The reply is parsed only for its flag. A parse failure is
                                    // reported with the same toast as a flag other than "success".
                                    StateBean bean = JsonUtils.fromJson(s, StateBean.class);
                                    if (bean.flag.equals("success")) {
                                        ToastUtils.showToast("数据修改成功");
                                        EventBus.getDefault().post(new UserInfoChangedEvent());
                                        // The trimmed nickname is written to UserSessionStore only
                                        // after the server accepts it, so the stored name matches
                                        // what was sent.
                                        UserSessionStore.setUserName(nameEdit.getText().toString().trim());
                                        // RESULT_OK before finish tells a caller that started this
                                        // screen for a result that the profile changed.
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        ToastUtils.showToast("修改失败");
                                    }
                                } catch (Exception e) {
                                    ToastUtils.showToast("修改失败");
                                }
                                AppUtils.setViewVisible(loadingLayout,false);
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                ToastUtils.showToast("网络异常");
                                AppUtils.setViewVisible(loadingLayout,false);
                            }
                        });
            }
        } catch (Exception e) {
            ToastUtils.showToast("昵称格式不正确");
        }
    }

    private void loadUserInfo() {
        // getStringExtra returns null for a missing key, and TextUtils.isEmpty treats null and ""
        // alike. So a caller that passes a non-empty name skips this fetch and relies entirely on
        // the extras.
        if (TextUtils.isEmpty(getIntent().getStringExtra("name"))) {
            OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMySetting")
                    .headers("userID", UserSessionStore.getUserId())
                    .headers("token", UserSessionStore.getToken())
                    .tag(this)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("getMyMainInfo-----" + s);
                            try {
                                HeaderInfoBean bean = JsonUtils.fromJson(s, HeaderInfoBean.class);
                                if (bean.flag.equals("success")) {
                                    if (bean.data != null) {
                                        // headerUrl is updated along with the image, so a save
                                        // made without a new upload keeps the server's current
                                        // avatar.
                                        headerUrl = bean.data.headPortrait;
                                        Glide.with(AppUtils.getContext())
                                                .load(bean.data.headPortrait)
                                                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(headerImage);
                                        // Name, introduction and gender are overwritten from the
                                        // server's data, while the grade label keeps the value
                                        // from the Intent.
                                        nameEdit.setText(bean.data.name);
                                        introEdit.setText(bean.data.personalProfile);
                                        genderText.setText(bean.data.gender);
                                    }
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast("数据异常");
                            }
                            // The overlay is hidden after the parse whether it succeeded, failed
                            // or found no data, matching the error path below.
                            AppUtils.setViewVisible(loadingLayout,false);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            ToastUtils.showToast("网络异常");
                            AppUtils.setViewVisible(loadingLayout,false);
                        }
                    });
        }
    }
}
