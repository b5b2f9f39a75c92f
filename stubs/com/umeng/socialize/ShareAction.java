/*
 * Stand-in for UMeng share (com.umeng.socialize.ShareAction). Nothing leaves the device: the last
 * share asked for is kept in ShareAction.last, where a test can read it. open() shows the share
 * board (the display list); a platform chosen there, or set with setPlatform, is shared with
 * share(), which can't reach WeChat here (no WeChat app exists) and reports that as an error.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    /** The last share asked for. */
    public static volatile ShareAction last;

    private final Activity activity;
    public SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    public SHARE_MEDIA platform;
    public String text;
    /** A UMWeb or a UMImage. */
    public Object media;
    public UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList = platforms;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        media = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        media = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** Shows the share board; the platform chosen is shared. */
    public void open() {
        last = this;
        String[] labels = new String[displayList.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = displayList[i].label;
        }
        new AlertDialog.Builder(activity).setTitle("分享到").setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPlatform(displayList[which]).share();
            }
        }).show();
    }

    public void share() {
        last = this;
        if (callback != null) {
            callback.onStart(platform);
            // onResult and onCancel never run here; with no callback set, share() does nothing.
            callback.onError(platform, new IllegalStateException("未安装微信"));
        }
    }
}
