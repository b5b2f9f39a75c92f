/*
 * Coordinates the publish-video screen: each public method puts the PublishVideoView into a
 * progress state, makes one PublishVideoModelImpl request, and maps the raw reply to view calls
 * and toasts. The upload flag is read with JSONObject, while audit and token replies become
 * JsonUtils beans. Parse or missing-field errors are caught and shown as a data-error toast or a
 * failed state. The activity is kept only to hand to the permission check.
 */
package com.syretec.dnapp.activity.publishvideo;

import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.IdentifyStateBean;
import com.syretec.dnapp.bean.PublishVideoBean;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;

import org.json.JSONObject;

public class PublishVideoPresenter {

    PublishVideoModelImpl model;
    PublishVideoView view;
    PublishVideoActivity activity;

    public PublishVideoPresenter(PublishVideoActivity activity, PublishVideoView view) {
        this.activity = activity;
        this.view = view;
        model = new PublishVideoModelImpl();
    }

    /**
     * Publishes a new entry built by buildInsertBean; showLoading here is matched by hideLoading
     * on every reply path, even after closePage.
     */
    public void uploadVideo() {
        view.showLoading();
        PublishVideoBean bean = view.buildInsertBean();
        model.uploadVideo(
                bean.URL,
                bean.Id,
                bean.title,
                bean.detail,
                bean.videoUrl,
                bean.grade,
                bean.courseImages,
                bean.imageUrl,
                bean.subjects,
                bean.chargeType,
                bean.price,
                new PublishVideoModel.VideoUploadCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getString throws when flag is absent, so such a reply falls to the
                            // catch and shows the data-error toast rather than the upload-failed
                            // toast.
                            String flag = jsonObject.getString("flag");
                            if (flag.equals("success")) {
                                ToastUtils.showToast("上传成功");
                                // The follow-up postFocusVideo fires before the page closes, and
                                // its outcome is never awaited.
                                model.postFocusVideo();
                                view.closePage();
                            } else {
                                ToastUtils.showToast("上传失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        view.hideLoading();
                    }

                    @Override
                    public void onFailure() {
                        ToastUtils.showToast("网络异常");
                        view.hideLoading();
                    }
                });
    }

    /**
     * Same flow as uploadVideo, but the data comes from buildUpdateBean and the request goes
     * through uploadCourse.
     */
    public void uploadCourse() {
        view.showLoading();
        PublishVideoBean bean = view.buildUpdateBean();
        model.uploadCourse(
                bean.URL,
                bean.Id,
                bean.title,
                bean.detail,
                bean.videoUrl,
                bean.grade,
                bean.courseImages,
                bean.imageUrl,
                bean.subjects,
                bean.chargeType,
                bean.price,
                new PublishVideoModel.CourseUploadCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String flag = jsonObject.getString("flag");
                            if (flag.equals("success")) {
                                ToastUtils.showToast("上传成功");
                                model.postFocusVideo();
                                view.closePage();
                            } else {
                                ToastUtils.showToast("上传失败");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                        view.hideLoading();
                    }

                    @Override
                    public void onFailure() {
                        ToastUtils.showToast("网络异常");
                        view.hideLoading();
                    }
                });
    }

    /**
     * Maps the review state to a screen: under a success flag, null data, "audit" or "auditFailed"
     * give showUnverified and "auditSuccess" gives showVideoInfo. Any other status changes nothing
     * but the loading state. Example: reviewStatus "audit" leads to showUnverified, then
     * hideLoading.
     */
    public void loadAuditInfo() {
        view.showLoading();
        model.getAuditInfo(new PublishVideoModel.AuditInfoCallback() {
            @Override
            public void onSuccess(String result) {
                LogUtils.log("getAuditInfo-----" + result);
                try {
                    IdentifyStateBean bean = JsonUtils.fromJson(result, IdentifyStateBean.class);
                    if (bean.flag.equals("success")) {
                        // data and reviewStatus are both read from auditInfo; a null auditInfo or
                        // reviewStatus throws and is handled as a data error.
                        if (bean.auditInfo.data == null) {
                            view.showUnverified();
                        } else {
                            if (bean.auditInfo.reviewStatus.equals("audit")) {
                                view.showUnverified();
                            } else if (bean.auditInfo.reviewStatus.equals("auditFailed")) {
                                view.showUnverified();
                            } else if (bean.auditInfo.reviewStatus.equals("auditSuccess")) {
                                view.showVideoInfo();
                            }
                        }
                    } else {
                        // A non-success flag gets the same screen as a failed request,
                        // showNoNetwork, but with the data-error toast.
                        ToastUtils.showToast("数据异常");
                        view.showNoNetwork();
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                    view.showNoNetwork();
                }
                view.hideLoading();
            }

            @Override
            public void onFailure() {
                ToastUtils.showToast("网络异常");
                view.showNoNetwork();
                view.hideLoading();
            }
        });
    }

    /**
     * The video picker opens only when the model's HiPermission flow reaches onFinish.
     */
    public void checkPermission() {
        model.checkPermission(activity, new PublishVideoModel.PermissionGrantedCallback() {
            @Override
            public void onGranted() {
                view.pickVideo();
            }
        });
    }

    /**
     * Starts the upload step: showUploading has no matching hide here, and every outcome reaches
     * onTokenReady with the parsed bean or showUploadFailed.
     */
    public void loadVideoToken() {
        view.showUploading();
        model.getVideoToken(new PublishVideoModel.VideoTokenCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A malformed reply or a null flag throws and goes to showUploadFailed, as
                    // does any flag other than "success".
                    GetQiniuTokenBean bean = JsonUtils.fromJson(result, GetQiniuTokenBean.class);
                    // log only the result flag, the response carries the upload token
                    LogUtils.log("getDNVideoToken-----" + bean.flag);
                    if (bean.flag.equals("success")) {
                        view.onTokenReady(bean);
                    } else {
                        view.showUploadFailed();
                    }
                } catch (Exception e) {
                    view.showUploadFailed();
                }
            }

            @Override
            public void onFailure() {
                view.showUploadFailed();
            }
        });
    }

}
