/*
 * Issues the publish screen's network and permission requests through OkGo and HiPermission. Raw
 * response text goes to single-purpose callbacks, and all parsing is left to the presenter. The
 * upload, audit, focus and token requests carry userID and token headers from UserSessionStore,
 * the values LoginPresenter stores after a successful login, and each is tagged with this
 * instance. Requests are sent even when the callback is null; a null callback only suppresses
 * delivery. The two upload methods build the same request and differ only in callback type, and
 * the target URL comes from the caller.
 */
package com.syretec.dnapp.activity.publishvideo;

import android.Manifest;

import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import okhttp3.Call;
import okhttp3.Response;

public class PublishVideoModelImpl implements PublishVideoModel {

    /**
     * Posts ten form fields to the caller-given url with the session headers; no value is checked,
     * trimmed or defaulted here, so each field reaches the server as the presenter's bean holds
     * it.
     */
    @Override
    public void uploadVideo(String url, String id, String title, String detail, String videoUrl, String grade, String courseImages, String imageUrl, String subjects, String chargeType, String price, final VideoUploadCallback callback) {
        OkGo.post(url)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("ID", id)
                .params("title", title)
                .params("detail", detail)
                .params("videoUrl", videoUrl)
                .params("grade", grade)
                .params("courseImages", courseImages)
                .params("imageUrl", imageUrl)
                .params("subjects", subjects)
                .params("chargeType", chargeType)
                .params("price", price)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // The body is forwarded unparsed through handleSuccess; the presenter
                        // reads the flag from it.
                        handleSuccess(s, call, response);
                    }

                    public void handleSuccess(String s, Call call, Response response) {
                        if (callback != null) {
                            callback.onSuccess(s);
                        }
                    }

                    // Any OkGo error, with or without a response, becomes a bare onFailure, so the
                    // status code and exception are not passed on.
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    /**
     * Builds the same request as uploadVideo; the presenter fills it from buildUpdateBean rather
     * than buildInsertBean, and only the callback type differs here.
     */
    @Override
    public void uploadCourse(String url, String id, String title, String detail, String videoUrl, String grade, String courseImages, String imageUrl, String subjects, String chargeType, String price, final CourseUploadCallback callback) {
        OkGo.post(url)
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .params("ID", id)
                .params("title", title)
                .params("detail", detail)
                .params("videoUrl", videoUrl)
                .params("grade", grade)
                .params("courseImages", courseImages)
                .params("imageUrl", imageUrl)
                .params("subjects", subjects)
                .params("chargeType", chargeType)
                .params("price", price)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        handleSuccess(s, call, response);
                    }

                    public void handleSuccess(String s, Call call, Response response) {
                        if (callback != null) {
                            callback.onSuccess(s);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    /**
     * Fetches the user's review state by GET with only the session headers; the presenter decides
     * what each returned status means on screen.
     */
    @Override
    public void getAuditInfo(final AuditInfoCallback callback) {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getAuditInfo")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        handleSuccess(s, call, response);
                    }

                    public void handleSuccess(String s, Call call, Response response) {
                        if (callback != null) {
                            callback.onSuccess(s);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Unlike the two upload methods, this one and getVideoToken run the base
                        // onError before reporting the failure.
                        super.onError(call, response, e);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    /**
     * Fire-and-forget POST the presenter makes after a successful upload: it takes no callback, so
     * the caller learns nothing about its result.
     */
    @Override
    public void postFocusVideo() {
        OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postMyFocusVideo")
                .headers("userID", UserSessionStore.getUserId())
                .headers("token", UserSessionStore.getToken())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        handleSuccess(s, call, response);
                    }

                    // the response is not used
                    public void handleSuccess(String s, Call call, Response response) {

                    }

                });
    }

    /**
     * Requests an upload token with uploadType set to video; the presenter parses the reply into
     * GetQiniuTokenBean.
     */
    @Override
    public void getVideoToken(final VideoTokenCallback callback) {
        OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getDNVideoToken2")
                .headers("token", UserSessionStore.getToken())
                .headers("userID", UserSessionStore.getUserId())
                .tag(this)
                .params("uploadType", "video")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        handleSuccess(s, call, response);
                    }

                    public void handleSuccess(String s, Call call, Response response) {
                        if (callback != null) {
                            callback.onSuccess(s);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    /**
     * Asks for storage read access through HiPermission's dialog flow. Only onFinish forwards to
     * the callback, so closing the dialog or a denial produces no call and the video picker does
     * not open.
     */
    @Override
    public void checkPermission(PublishVideoActivity activity, final PermissionGrantedCallback callback) {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        // The list holds a single item, READ_EXTERNAL_STORAGE, with the label and icon the dialog
        // shows for it.
        permissionItems.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, "内存", R.drawable.permission_ic_location));

        HiPermission.create(activity).permissions(permissionItems).checkMutiPermission(new PermissionCallback() {
            @Override
            public void onClose() {

            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onGranted();
                }
            }

            @Override
            public void onDeny(String permission, int position) {

            }

            @Override
            public void onGuarantee(String permission, int position) {

            }
        });
    }

}
