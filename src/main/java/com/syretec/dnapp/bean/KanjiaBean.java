/*
 * Holds a flag and the bargain's lowest price, share page and state; the price is kept as a string
 * here.
 */
package com.syretec.dnapp.bean;

/**
 * The reply of postBargaining: the bargain started (or already running) on a video.
 */
public class KanjiaBean {
    public String flag;
    public BargainInfo bargainInfo;

    /**
     * bargainState is "no", "ing" or "yes"; shareUrl is the page friends open to help.
     */
    public static class BargainInfo {
        public String minPrice;
        public String shareUrl;
        public String bargainState;
    }
}
