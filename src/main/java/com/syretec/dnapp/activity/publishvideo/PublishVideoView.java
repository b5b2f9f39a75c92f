/*
 * Screen operations the publish presenter drives: navigation, loading and upload states, the video
 * picker, and building the form as an insert or an update PublishVideoBean.
 */
package com.syretec.dnapp.activity.publishvideo;

import com.syretec.dnapp.bean.GetQiniuTokenBean;
import com.syretec.dnapp.bean.PublishVideoBean;

/**
 * What the presenter asks of the publish screen.
 */
public interface PublishVideoView {

    void closePage();

    void showUnverified();

    void pickVideo();

    void showVideoInfo();

    void showLoading();

    void hideLoading();

    void showUploading();

    void onTokenReady(GetQiniuTokenBean bean);

    void showUploadFailed();

    PublishVideoBean buildUpdateBean();

    PublishVideoBean buildInsertBean();

    void showNoNetwork();
}
