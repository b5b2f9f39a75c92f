/*
 * Builds the screen where a user writes a question, tags it with one grade and one course,
 * optionally attaches a photo, and posts it to the server. The grade and course lists come from
 * JSON strings kept in preferences. A dialog of two grids sets courseIndex and gradeIndex, where
 * -1 means nothing is chosen. A camera or gallery result goes through onActivityResult to
 * uploadImage, which fetches an upload token, sends the file with the Qiniu UploadManager and
 * stores the file's address in imageUrl. The save listener checks the two indexes and the text,
 * then posts them with whatever imageUrl holds at that moment.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.bean.StrsBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.FileUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
import com.syretec.dnapp.view.ButtomDialogView;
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

public class PublishQuestionActivity extends BaseActivity {

    /**
     * Chip that shows the chosen grade once the dialog is confirmed; tapping it clears the choice.
     */
    private LinearLayout gradeLayout;
    /**
     * Chip that shows the chosen course once the dialog is confirmed; tapping it clears the
     * choice.
     */
    private LinearLayout courseLayout;
    private ImageView questionImage;
    private TextView courseText;
    private TextView gradeText;
    private TextView chooseCourseView;
    private ImageView returnButton;
    private TextView saveButton;
    private EditText contentEdit;
    private FrameLayout loadingLayout;
    /**
     * Set just before the camera is launched and read again in onActivityResult for
     * captureRequestCode to find the photo on disk.
     */
    private File captureFile;
    /**
     * Index into courseList, or -1 for none. CourseAdapter taps set it, the course chip resets it,
     * and save refuses to post while it is -1.
     */
    private int courseIndex = -1;
    /**
     * Index into gradeList, or -1 for none, with the same rules as courseIndex through
     * GradeAdapter and the grade chip.
     */
    private int gradeIndex = -1;

    //选择图片的 请求码
    private final int pickRequestCode = 160;
    //拍照的请求码
    private final int captureRequestCode = 161;
    //上传的图片地址
    private String imageUrl = "";
    //图片的地址
    private String imagePath;
    /**
     * Filled once from the "DNAPP_LABELS" preference in loadOptionsAndBindEvents; the adapters,
     * the dialog and save all read it by courseIndex.
     */
    ArrayList<String> courseList = new ArrayList<>();

    /**
     * Filled once from the "DNAPP_GRADE" preference; read by gradeIndex in the same places as
     * courseList.
     */
    ArrayList<String> gradeList = new ArrayList<>();

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_publish_question);
    }

    @Override
    protected void initConfig() {

    }

    /**
     * The annotation limits this to API 21 (Lollipop) and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {

        // Same yellow that the grids use to mark the selected grade or course.
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The overlay stays hidden until a save request is running.
        AppUtils.setViewVisible(loadingLayout, false);

        contentEdit = (EditText) findViewById(R.id.et_content);

        gradeLayout = (LinearLayout) findViewById(R.id.ll_grade);
        courseLayout = (LinearLayout) findViewById(R.id.ll_course);

        questionImage = (ImageView) findViewById(R.id.iv_img);
        returnButton = (ImageView) findViewById(R.id.iv_return);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        courseText = (TextView) findViewById(R.id.tv_course);
        saveButton = (TextView) findViewById(R.id.tv_save);
        chooseCourseView = (TextView) findViewById(R.id.tv_choose_course);

        //去掉选择的科目和年纪
        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gradeIndex = -1;
                gradeLayout.setVisibility(View.GONE);
            }
        });
        courseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                courseIndex = -1;
                courseLayout.setVisibility(View.GONE);
            }
        });

        // Must run after the findViewById calls above, because it attaches listeners to those
        // views.
        loadOptionsAndBindEvents();

    }

    @Override
    public void onBackPressed() {
        // Back always asks first; only the positive button finishes, and the negative one just
        // closes the dialog and keeps the draft.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("内容将被丢弃，退出编辑？？");
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 加载数据
     */
    private void loadOptionsAndBindEvents() {
        // Each loop appends to the list, so these lists hold their entries only once because this
        // method runs a single time from initData.
        StrsBean gradeListJS = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_GRADE"), StrsBean.class);
        for (int i = 0; i < gradeListJS.strs.size(); i++) {
            gradeList.add(gradeListJS.strs.get(i));
        }

        StrsBean courseListJS = JsonUtils.fromJson(PreferenceHelper.getString("DNAPP_LABELS"), StrsBean.class);
        for (int i = 0; i < courseListJS.strs.size(); i++) {
            courseList.add(courseListJS.strs.get(i));
        }

        //选择图片
        questionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });

        //发布问题
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so content made only of spaces counts as empty and is rejected.
                String contentStr = contentEdit.getText().toString().trim();
                // Checked in the order course, grade, content, so only the first missing item is
                // reported.
                if (courseIndex == -1) {
                    ToastUtils.showToast("请选择课程");
                } else if (gradeIndex == -1) {
                    ToastUtils.showToast("请选择年级");
                } else if (TextUtils.isEmpty(contentStr)) {
                    ToastUtils.showToast("请填写题目内容");
                } else {
                    // Inside this anonymous listener, this is the listener, so the request tag is
                    // the listener object, not the activity. imageUrl is set only by a finished
                    // upload, so a save tapped before the upload completes posts whatever imageUrl
                    // holds at that moment. The loading overlay takes the taps until the reply.
                    AppUtils.setViewVisible(loadingLayout, true);
                    // Grade and subject are sent as the chosen list texts, not as indexes.
                    OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postAnQu")
                            .headers("userID", UserSessionStore.getUserId())
                            .headers("token", UserSessionStore.getToken())
                            .tag(this)
                            .params("grade", gradeList.get(gradeIndex))
                            .params("subjects", courseList.get(courseIndex))
                            .params("content", contentStr)
                            .params("anquImage", imageUrl)
                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, okhttp3.Response response) {
                                    LogUtils.debug("type-----" + s);
                                    try {
                                        StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
                                        // Any flag other than "success" counts as a failure. A
                                        // null flag or unparsable body throws here and is caught
                                        // below, which shows the same failure toast.
                                        if (stateBean.flag.equals("success")) {
                                            ToastUtils.showToast("提问成功哦");
                                            // RESULT_OK tells the calling screen that a question
                                            // was posted.
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            ToastUtils.showToast("提问失败了");
                                        }
                                    } catch (Exception e) {
                                        ToastUtils.showToast("提问失败了");
                                    }
                                    // Runs after both branches, so the overlay is also hidden on
                                    // failure and the user can try again.
                                    AppUtils.setViewVisible(loadingLayout, false);
                                }

                                @Override
                                public void onError(Call call, okhttp3.Response response, Exception e) {
                                    ToastUtils.showToast("网络异常");
                                    AppUtils.setViewVisible(loadingLayout, false);
                                }
                            });

                }
            }
        });


        //选择科目和年级
        chooseCourseView.setOnClickListener(new View.OnClickListener() {
            /***
             * 选择科目Dialog
             */
            private ButtomDialogView dialogView;

            // Each tap inflates fresh content and fresh adapters, but the indexes persist, so the
            // grids open with the previous choice highlighted.
            @Override
            public void onClick(View v) {
                final View contentView = View.inflate(AppUtils.getContext(), R.layout.dialog_choose_course, null);
                GridView gvGrade = (GridView) contentView.findViewById(R.id.gv_grade);
                GridView gvCourse = (GridView) contentView.findViewById(R.id.gv_course);
                TextView tvOk = (TextView) contentView.findViewById(R.id.tv_ok);

                final CourseAdapter courseAdapter = new CourseAdapter();
                final GradeAdapter gradeAdapter = new GradeAdapter();
                gvGrade.setAdapter(gradeAdapter);
                gvCourse.setAdapter(courseAdapter);

                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming needs both a course and a grade; otherwise the dialog stays
                        // open.
                        if (courseIndex == -1) {
                            ToastUtils.showToast("请选择课程");
                        } else if (gradeIndex == -1) {
                            ToastUtils.showToast("请选择年级");
                        } else {
                            if (courseIndex != -1) {
                                String course = courseList.get(courseIndex);
                                courseText.setText(course);
                            }

                            if (gradeIndex != -1) {
                                String grade = gradeList.get(gradeIndex);
                                gradeText.setText(grade);
                            }
                            // Both chips become visible together, which is why the dialog insists
                            // on both choices.
                            gradeLayout.setVisibility(View.VISIBLE);
                            courseLayout.setVisibility(View.VISIBLE);
                            dialogView.dismiss();
                        }
                    }
                });


                // The OK listener reads dialogView through this field. It is assigned here, before
                // show(), so the field is set by the time OK can be tapped.
                dialogView = new ButtomDialogView(PublishQuestionActivity.this, contentView, false, false);
                dialogView.show();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen return button goes through the same discard prompt as the hardware
                // back key.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked in its own if, and each branch starts an upload.
        super.onActivityResult(requestCode, resultCode, data);
        //选择图片返回
        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imagePath = cursor.getString(columnIndex);
            ToastUtils.showToast("图片上传中。。。");
            // The upload only needs the path string, so closing the cursor after starting it is
            // fine.
            uploadImage(imagePath);
            cursor.close();
        }
        //拍照返回
        if (requestCode == captureRequestCode && resultCode != Activity.RESULT_CANCELED) {
            Uri uri = Uri.fromFile(captureFile);
            String path = uri.getPath();
            uploadImage(path);
        }
    }

    /**
     * 上传图片
     *
     * @param path
     */
    private void uploadImage(final String path) {
        // Step one of two: ask the server for an upload token of type image. Only a success flag
        // leads to step two, the file upload in the callback.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("uploadType", "image")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, okhttp3.Response response) {
                        LogUtils.debug("getDNVideoToken-----" + s);
                        try {
                            GetQiniuTokenBean tokenBean = JsonUtils.fromJson(s, GetQiniuTokenBean.class);
                            if (tokenBean.flag.equals("success")) {
                                // Files over 1 MB are sent in 512 KB chunks, with a 10 second
                                // connect timeout and a 60 second response timeout, over HTTPS.
                                Configuration config = new Configuration.Builder()
                                        .chunkSize(512 * 1024)        // 分片上传时，每片的大小
                                        .putThreshhold(1024 * 1024)   // 启用分片上传阀值
                                        .connectTimeout(10)           // 链接超时，单位秒
                                        .useHttps(true)               // 是否使用https上传域名
                                        .responseTimeout(60)          // 服务器响应超时，单位秒
                                        .build();
                                UploadManager uploadManager = new UploadManager(config);
                                // The key is the user id with the current milliseconds appended,
                                // e.g. user "42" at 1234 ms gives "421234". It becomes the file's
                                // path under FILE_URL.
                                String key = UserSessionStore.getUserId() + System.currentTimeMillis();
                                uploadManager.put(new File(path), key, tokenBean.qiniuToken, new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject res) {
                                        // Only a successful upload changes imageUrl and replaces
                                        // the picker image with the uploaded file loaded by Glide.
                                        // A failed upload leaves the previous imageUrl in place.
                                        if (info.isOK()) {
                                            ToastUtils.showToast("图片上传成功");
                                            imageUrl = AppConstants.FILE_URL + key;
                                            LogUtils.debug(info.toString());
                                            LogUtils.debug(imageUrl);

                                            Glide.with(AppUtils.getContext())
                                                    .load(imageUrl)
                                                    .dontAnimate()
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .into(questionImage);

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
                    public void onError(Call call, okhttp3.Response response, Exception e) {
                        // The callback's default error handling runs first, then the user sees the
                        // upload failure.
                        super.onError(call, response, e);
                        ToastUtils.showToast("图片上传失败");
                    }

                });

    }

    /**
     * 显示选择相册或拍照Dialog
     */
    private void showImageSourceDialog() {
        //申请存储和相机权限
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        // Both storage read and camera access are requested because the sheet below offers both
        // gallery and camera.
        permissionItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, "内存", R.drawable.permission_ic_location));
        permissionItems.add(new PermissionItem(Manifest.permission.CAMERA, "拍照", R.drawable.permission_ic_location));
        HiPermission.create(PublishQuestionActivity.this)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onFinish() {
                        // The source sheet is built only in onFinish. The close, deny and grant
                        // callbacks do nothing, so the sheet appears only after onFinish is
                        // called.
                        new ActionSheetDialog(PublishQuestionActivity.this)
                                .builder()
                                .setTitle("更换头像")
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(false)
                                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {

                                        // A new timestamped file in the cacheImage folder for each
                                        // shot; mkdirs creates the folder if it does not exist
                                        // yet.
                                        imagePath = FileUtils.getBasePath() + "cacheImage" + File.separator + "shareImage_" + System.currentTimeMillis() + ".jpg";
                                        captureFile = new File(imagePath);
                                        captureFile.getParentFile().mkdirs();
                                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                    FileProvider.getUriForFile(AppUtils.getContext(),
                                                            "com.syretec.dnapp.fileProvider", captureFile));
                                        } else {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                                        }
                                        // Lets the camera app use the content URI it was given.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivityForResult(intent, captureRequestCode);
                                    }
                                })
                                .addSheetItem("在相册中选择", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Opens the system picker over external images; the result
                                        // arrives in onActivityResult under pickRequestCode.
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, pickRequestCode);
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onDeny(String permission, int position) {
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                    }
                });


    }

    /***
     * 年级的适配
     */
    private class GradeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gradeList.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads gradeList directly, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 111;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GradeViewHolder holder;
            // The holder is reused with a recycled view, but its views are looked up again on
            // every bind.
            if (convertView == null) {
                holder = new GradeViewHolder();
                convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.gridview_question_course, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (GradeViewHolder) convertView.getTag();
            }
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.textView.setText(gradeList.get(position));
            // Colours come from gradeIndex at bind time, so they match the choice after each
            // redraw.
            if (position == gradeIndex) {
                holder.textView.setTextColor(Color.parseColor("#FFC72F"));
                holder.textView.setBackgroundResource(R.drawable.border_question_choose_17dp);
            } else {
                holder.textView.setTextColor(Color.parseColor("#333333"));
                holder.textView.setBackgroundResource(R.drawable.border_question_nochoose_17dp);
            }
            // A new listener is set on every bind so a recycled view reports the position it now
            // shows, not the one it was created for.
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gradeIndex = position;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Holds the cell's text and its clickable container.
         */
        class GradeViewHolder {
            public TextView textView;
            public LinearLayout layout;
        }
    }

    /***
     * 课程 适配
     */
    private class CourseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return courseList.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads courseList directly, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 111;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CourseViewHolder holder;
            // As in GradeAdapter, the views are looked up again on every bind even when the holder
            // is reused.
            if (convertView == null) {
                holder = new CourseViewHolder();
                convertView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.gridview_question_course, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (CourseViewHolder) convertView.getTag();
            }
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.textView.setText(courseList.get(position));
            // Highlighted only when this cell's position equals courseIndex at bind time.
            if (position == courseIndex) {
                holder.textView.setTextColor(Color.parseColor("#FFC72F"));
                holder.textView.setBackgroundResource(R.drawable.border_question_choose_17dp);
            } else {
                holder.textView.setTextColor(Color.parseColor("#333333"));
                holder.textView.setBackgroundResource(R.drawable.border_question_nochoose_17dp);
            }
            // Rebound on each bind so the captured position matches what a recycled cell now
            // shows.
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    courseIndex = position;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Holds the cell's text and its clickable container.
         */
        class CourseViewHolder {
            public TextView textView;
            public LinearLayout layout;
        }
    }
}
