/*
 * androidVersion is an int while androidVersionName is its text, and each banner holds only its
 * image URL.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getHomeLunDate: unread alerts, the latest app version and the banners.
 */
public class MainInfoBean {
    public String flag;
    public int messageCount;
    public int androidVersion;
    public String androidVersionName;
    public String androidMessage;
    public String androidDownloadUrl;
    public ArrayList<Shuffling> shufflingList;

    public static class Shuffling {
        public String imageSrcAppUrl;
    }
}
