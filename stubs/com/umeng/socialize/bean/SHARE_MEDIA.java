/*
 * Stand-in for UMeng share's platforms (com.umeng.socialize.bean.SHARE_MEDIA); see ShareAction.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only WeChat platforms exist; UMeng's enum has many more.
     */
    WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), WEIXIN_FAVORITE("微信收藏");

    /** The name the share board shows. */
    public final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }
}
