/*
 * Holds the alert page as the reply carries it: a flag, a count and the alert rows.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getMyPushList: a page of the user's alerts.
 */
public class AlertInfoBean {
    public String flag;
    public int allCount;
    public ArrayList<PushList> pushList;

    /**
     * pushType is "focus" (name followed the user) or "comments" (name commented on the video
     * videoId); state is "no" until read, then "yes".
     */
    public static class PushList {
        public String id;
        public String pushType;
        public String state;
        /**
         * name and headPortrait describe the user who followed or commented.
         */
        public String name;
        public String headPortrait;
        public String videoId;
        public String videoImage;
    }
}
