/*
 * Runs the identity-verification screen: it shows a loading overlay, fetches the user's audit
 * status, and reveals one of four panels (entry form, under review, approved, rejected), or a
 * no-network layout if the fetch fails. Picking the document photo first asks for storage
 * permission and opens the gallery. It then resolves the chosen Uri to a file path, fetches an
 * upload token from the backend, uploads the file with the Qiniu UploadManager, and keeps the
 * resulting public URL. Submitting checks the agreement toggle, the text fields and the photo,
 * posts the data as JSON and then reloads the status. The stateBean, imagePath and imageUrl fields
 * carry state between these asynchronous callbacks.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.app.Activity;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.IdentifyBean;
import com.syretec.dnapp.bean.IdentifyStateBean;
import com.syretec.dnapp.utils.AppUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;
import com.syretec.dnapp.view.ActionSheetDialog;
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

public class IdentifyActivity extends BaseActivity {

    private FrameLayout loadingLayout;
    /**
     * The four content panels are switched by the show methods and by the status response.
     * noNetLayout is shown by showNetError and hidden again only when a later status response
     * reports success.
     */
    private View noNetLayout, scrollView, auditLayout, successLayout, failLayout;
    /**
     * The text of typeText is sent as documentType exactly as displayed, so it must be one of the
     * sheet labels or the layout's default text.
     */
    private TextView submitButton, typeText, agreementText;
    //协议图标
    private ImageView checkIcon, frontImage;
    private EditText cardNumberEdit, nameEdit;
    //身份证正面照片路径
    private String imagePath;
    //身份证正面图片地址
    private String imageUrl;
    //身份信息
    private IdentifyStateBean stateBean;

    @Override
    protected void initConfig() {

    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_identify);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initData(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));
        //初始化视图
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        // The overlay stays up until either callback of loadAuditInfo hides it.
        AppUtils.setViewVisible(loadingLayout, true);
        noNetLayout = findViewById(R.id.rl_nonet);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        agreementText = (TextView) findViewById(R.id.tv_agreement);
        checkIcon = (ImageView) findViewById(R.id.iv_check);
        frontImage = (ImageView) findViewById(R.id.iv_zheng);
        cardNumberEdit = (EditText) findViewById(R.id.et_card_num);
        nameEdit = (EditText) findViewById(R.id.et_name);
        typeText = (TextView) findViewById(R.id.tv_choose_type);
        //查看授权书
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppUtils.getContext(), AgreementActivity.class));
            }
        });
        scrollView = findViewById(R.id.scroll_view);
        auditLayout = findViewById(R.id.ll_audit);
        successLayout = findViewById(R.id.ll_success);
        failLayout = findViewById(R.id.ll_fail);
        // All panels start hidden so nothing shows until the status response picks one.
        scrollView.setVisibility(View.GONE);
        auditLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        //设置监听
        setListeners();

        //获取状态
        loadAuditInfo();
    }

    private void setListeners() {
        //协议图标
        checkIcon.setSelected(true);
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIcon.isSelected()) {
                    checkIcon.setSelected(false);
                } else {
                    checkIcon.setSelected(true);
                }
            }
        });

        //选择类型
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sheet item writes its own label into typeText and ignores the which index,
                // so the visible label is the only record of the chosen document type.
                new ActionSheetDialog(IdentifyActivity.this).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("居民二代身份证", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        typeText.setText("居民二代身份证");
                                    }
                                })
                        .addSheetItem("港澳居民来往内地通行证", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        typeText.setText("港澳居民来往内地通行证");
                                    }
                                })
                        .addSheetItem("台湾居民来往大陆通行证", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        typeText.setText("台湾居民来往大陆通行证");
                                    }
                                })
                        .addSheetItem("护照", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        typeText.setText("护照");
                                    }
                                })
                        .show();
            }
        });

        //身份证正面照片
        frontImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imagePath = cursor.getString(columnIndex);
            ToastUtils.showToast("图片正在上传中。。。");
            uploadImage(imagePath);
            cursor.close();
        }
    }

    //上传图片
    private void uploadImage(final String filePath) {
        // Uploading happens in two steps: first fetch a token from the backend with the session
        // headers, then upload the file with that token. Tagging the request with this activity
        // lets OkGo cancel it by tag.
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("uploadType", "image")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        //响应中含上传凭证，不写入日志
                        LogUtils.log("getDNVideoToken-----received");
                        try {
                            GetQiniuTokenBean getQiniuTokenBean = JsonUtils.fromJson(s, GetQiniuTokenBean.class);
                            // If flag is missing, this line throws and control reaches the catch
                            // below, which shows the same failure toast as a non-success flag.
                            if (getQiniuTokenBean.flag.equals("success")) {
                                // Files are sent in 524,288-byte (512 KiB) chunks once they pass
                                // the 1,048,576-byte (1 MiB) threshold. The connect timeout is 10
                                // seconds and the response timeout 60 seconds, over HTTPS.
                                Configuration config = new Configuration.Builder()
                                        .chunkSize(512 * 1024)
                                        .putThreshhold(1024 * 1024)
                                        .connectTimeout(10)
                                        .useHttps(true)
                                        .responseTimeout(60)
                                        .build();
                                // The key joins the user id and the current milliseconds, e.g.
                                // user "42" at 123456 ms gives "42123456". This keeps keys
                                // distinct for one user unless two uploads start in the same
                                // millisecond.
                                String key = UserSessionStore.getUserId() + System.currentTimeMillis();
                                UploadManager uploadManager = new UploadManager(config);
                                // The final null passes no extra upload options.
                                uploadManager.put(new File(filePath), key, getQiniuTokenBean.qiniuToken,
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    ToastUtils.showToast("图片上传成功");
                                                    // imageUrl is assigned only here, which is what lets
                                                    // a later submitAudit call go ahead.
                                                    imageUrl = AppConstants.FILE_URL + key;
                                                    LogUtils.log(info.toString());
                                                    LogUtils.log(imageUrl);
                                                    // The uploaded image is loaded back from its public
                                                    // URL into the tapped view, caching both the
                                                    // original and the resized copy on disk.
                                                    Glide.with(AppUtils.getContext())
                                                            .load(imageUrl)
                                                            .dontAnimate()
                                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                            .into(frontImage);
                                                } else {
                                                    ToastUtils.showToast("视频上传失败");
                                                }
                                            }
                                        }, null);
                            } else {
                                ToastUtils.showToast("视频上传失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("视频上传失败");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("视频上传失败");
                    }
                });
    }

    /**
     * Request code shared by pickImage and onActivityResult to recognise the gallery result.
     */
    private final int pickRequestCode = 160;

    /**
     * Asks for READ_EXTERNAL_STORAGE through HiPermission and opens the gallery picker from
     * onFinish. The other three callbacks are empty, so closing or denying leaves the screen as it
     * was.
     */
    private void pickImage() {
        List<PermissionItem> permissionItems = new ArrayList<>();
        permissionItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, "内存", R.drawable.permission_ic_location));
        HiPermission.create(this).permissions(permissionItems).checkMutiPermission(new PermissionCallback() {
            @Override
            public void onClose() {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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

    /**
     * Fetches the audit status and parses it into stateBean. A null auditInfo.data means the user
     * never applied, so the form is shown. Otherwise reviewStatus picks the panel, and any value
     * other than the three handled ones leaves the panels unchanged. Every successful load
     * reinstalls the submit listener, and both callbacks hide the loading overlay.
     */
    private void loadAuditInfo() {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAuditInfo")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("getAuditInfo-----" + s);
                        try {
                            stateBean = JsonUtils.fromJson(s, IdentifyStateBean.class);
                            if (stateBean.flag.equals("success")) {
                                noNetLayout.setVisibility(View.GONE);
                                if (stateBean.auditInfo.data == null) {
                                    //从未申请过认证
                                    scrollView.setVisibility(View.VISIBLE);
                                    auditLayout.setVisibility(View.GONE);
                                    successLayout.setVisibility(View.GONE);
                                    failLayout.setVisibility(View.GONE);
                                } else {
                                    // A null reviewStatus throws here and is treated like
                                    // malformed data by the catch below.
                                    if (stateBean.auditInfo.reviewStatus.equals("audit")) {
                                        //审核中
                                        showAuditing();
                                    } else if (stateBean.auditInfo.reviewStatus.equals("auditFailed")) {
                                        //审核失败
                                        showAuditFailed();
                                    } else if (stateBean.auditInfo.reviewStatus.equals("auditSuccess")) {
                                        //审核成功
                                        showAuditSuccess();
                                    }
                                }

                                //提交
                                submitButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (stateBean.auditInfo.data == null) {
                                            //从未申请过认证
                                            submitIdentity();
                                        } else {
                                            if (stateBean.auditInfo.reviewStatus.equals("audit")) {
                                                //审核中
                                                ToastUtils.showToast("您的身份信息正在审核中，请耐心等待");
                                            } else if (stateBean.auditInfo.reviewStatus.equals("auditFailed")) {
                                                //审核失败
                                                submitIdentity();
                                            } else if (stateBean.auditInfo.reviewStatus.equals("auditSuccess")) {
                                                //审核成功
                                                ToastUtils.showToast("您的身份信息审核已经成功，不可修改");
                                            }
                                        }
                                    }
                                });
                            } else {
                                ToastUtils.showToast("数据异常");
                                // A response whose flag is not success shows the retry layout,
                                // just like a network error.
                                showNetError();
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            showNetError();
                        }
                        //隐藏提示
                        AppUtils.setViewVisible(loadingLayout, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        showNetError();
                        //隐藏提示
                        AppUtils.setViewVisible(loadingLayout, false);
                    }
                });
    }

    /**
     * Shows the retry layout and wires its button to loadAuditInfo again. The loading overlay is
     * not shown again for the retry.
     */
    private void showNetError() {
        noNetLayout.setVisibility(View.VISIBLE);
        //重新加载
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新加载
                loadAuditInfo();
            }
        });
    }

    /**
     * The checks run only in this order: the uploaded URL must exist, then the four fields are
     * wrapped in IdentifyBean.Data and posted as JSON. On success the overlay is shown and the
     * status is reloaded, so the screen can move to the panel the server now reports.
     */
    private void submitAudit(String name, String documentType, String documentNumber) {
        if (TextUtils.isEmpty(imageUrl)) {
            ToastUtils.showToast("请添加身份证正面图片");
        } else {
            IdentifyBean identifyBean = new IdentifyBean();
            IdentifyBean.Data data = new IdentifyBean.Data();
            data.name = name;
            data.documentType = documentType;
            data.documentNumber = documentNumber;
            data.documentImage = imageUrl;
            identifyBean.data = data;

            OkGo.post(AppConstants.BASE_URL + "/2/xddDN/openUploadVideoAudit")
                    .headers("token", UserSessionStore.getToken())
                    .headers("userID", UserSessionStore.getUserId())
                    .tag(this)
                    .upJson(JsonUtils.toJson(identifyBean))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("openUploadVideoAudit-----" + s);
                            try {
                                IdentifyBean identifyBeanResult = JsonUtils.fromJson(s, IdentifyBean.class);
                                if (identifyBeanResult.flag.equals("success")) {
                                    ToastUtils.showToast("上传成功，您的认证信息正在审核，请耐心等待");
                                    //显示提示
                                    AppUtils.setViewVisible(loadingLayout, true);
                                    //获取状态
                                    loadAuditInfo();
                                } else {
                                    ToastUtils.showToast("上传失败");
                                    AppUtils.setViewVisible(loadingLayout, false);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast("上传失败");
                                AppUtils.setViewVisible(loadingLayout, false);
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                            AppUtils.setViewVisible(loadingLayout, false);
                        }
                    });
        }
    }

    //提交身份信息认证
    private void submitIdentity() {
        // documentType is read here but never checked for emptiness, unlike the number and the
        // name.
        String documentType = typeText.getText().toString().trim();
        String documentNumber = cardNumberEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        //判断协议
        if (!checkIcon.isSelected()) {
            ToastUtils.showToast("请同意实名认证授权书");
        } else if (TextUtils.isEmpty(documentNumber) || TextUtils.isEmpty(name)) {
            ToastUtils.showToast("请填写完整的信息");
        } else {
            if (TextUtils.isEmpty(imagePath)) {
                ToastUtils.showToast("请上传身份证正面照片");
            } else {
                //上传数据
                submitAudit(name, documentType, documentNumber);
            }
        }
    }

    //显示审核中
    private void showAuditing() {
        scrollView.setVisibility(View.GONE);
        auditLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        TextView nameText = (TextView) findViewById(R.id.tv_audit_name);
        // This local typeText hides the field of the same name, so the form's type label is not
        // touched here.
        TextView typeText = (TextView) findViewById(R.id.tv_audit_type);
        TextView numberText = (TextView) findViewById(R.id.tv_audit_number);
        nameText.setText(stateBean.auditInfo.data.name);
        typeText.setText(stateBean.auditInfo.data.documentType);
        try {
            // The masked number is the first four characters, then "****", then the last four. For
            // example "ABCD123456WXYZ" gives "ABCD****WXYZ", and "ABCDEF" gives "ABCD****CDEF"
            // because the two ends overlap. A number shorter than four characters, or null, throws
            // and shows an empty text.
            numberText.setText(stateBean.auditInfo.data.documentNumber.substring(0, 4) + "****" +
                    stateBean.auditInfo.data.documentNumber.substring(
                            stateBean.auditInfo.data.documentNumber.length() - 4,
                            stateBean.auditInfo.data.documentNumber.length()));
        } catch (Exception e) {
            numberText.setText("");
        }
    }

    //显示审核成功
    private void showAuditSuccess() {
        scrollView.setVisibility(View.GONE);
        auditLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        TextView nameText = (TextView) findViewById(R.id.tv_success_name);
        TextView typeText = (TextView) findViewById(R.id.tv_success_type);
        TextView numberText = (TextView) findViewById(R.id.tv_success_number);
        nameText.setText(stateBean.auditInfo.data.name);
        typeText.setText(stateBean.auditInfo.data.documentType);
        try {
            numberText.setText(stateBean.auditInfo.data.documentNumber.substring(0, 4) + "****" +
                    stateBean.auditInfo.data.documentNumber.substring(
                            stateBean.auditInfo.data.documentNumber.length() - 4,
                            stateBean.auditInfo.data.documentNumber.length()));
        } catch (Exception e) {
            numberText.setText("");
        }
    }

    //显示审核失败
    private void showAuditFailed() {
        scrollView.setVisibility(View.GONE);
        auditLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
        TextView failInfo = (TextView) findViewById(R.id.tv_fail_info);
        try {
            // An exception while setting the reason is caught so the rest of the panel setup still
            // runs.
            failInfo.setText(stateBean.auditInfo.authReason);
        } catch (Exception e) {
        }
        TextView againAudit = (TextView) findViewById(R.id.tv_again_audit);
        againAudit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新进行实名认证
                scrollView.setVisibility(View.VISIBLE);
                auditLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                failLayout.setVisibility(View.GONE);
            }
        });
    }
}
