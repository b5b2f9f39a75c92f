/*
 * Declares the network and permission steps the publish presenter calls, each answering through
 * its own one-method or two-method callback.
 */
package com.syretec.dnapp.activity.publishvideo;

/**
 * The requests of the publish screen. Each callback gets the raw reply, or onFailure on a network
 * error.
 */
public interface PublishVideoModel {

    /**
     * Takes the same arguments as uploadCourse, with url picking the endpoint; subjects comes
     * before chargeType here, the reverse of PublishVideoBean's field order.
     */
    void uploadVideo(String url, String id, String title, String detail, String videoUrl, String grade, String courseImages, String imageUrl, String subjects, String chargeType, String price, VideoUploadCallback callback);

    void uploadCourse(String url, String id, String title, String detail, String videoUrl, String grade, String courseImages, String imageUrl, String subjects, String chargeType, String price, CourseUploadCallback callback);

    void getAuditInfo(AuditInfoCallback callback);

    /**
     * Has no callback, so its caller gets no word of the outcome.
     */
    void postFocusVideo();

    void getVideoToken(VideoTokenCallback callback);

    void checkPermission(PublishVideoActivity activity, PermissionGrantedCallback callback);

    interface VideoUploadCallback {
        void onSuccess(String result);

        void onFailure();
    }

    interface CourseUploadCallback {
        void onSuccess(String result);

        void onFailure();
    }

    interface AuditInfoCallback {
        void onSuccess(String result);

        void onFailure();
    }

    interface VideoTokenCallback {
        void onSuccess(String result);

        void onFailure();
    }

    interface PermissionGrantedCallback {
        /**
         * There is no denial callback; only a grant is reported.
         */
        void onGranted();
    }
}
