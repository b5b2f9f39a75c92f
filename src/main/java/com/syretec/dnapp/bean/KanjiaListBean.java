/*
 * Bargain rows pair a video's price with the amount bargained so far; UserInfo rows give a
 * helper's wxName, wxImage, cut and time.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of bargainingVideoList (the user's bargains) and of bargainingVideoUserList (the
 * friends who helped on one video); each fills one of the lists.
 */
public class KanjiaListBean {
    public String flag;
    public ArrayList<Bargain> bargainingVideoList;
    public ArrayList<UserInfo> bargainPeopleArray;

    public static class Bargain {
        public String videoID;
        public String videoTitle;
        public String videoImage;
        /**
         * Prices here are doubles, unlike KanjiaBean's string minPrice.
         */
        public double videoPrice;
        public double bargainedPrice;
    }

    public static class UserInfo {
        public String wxName;
        public String wxImage;
        public double bargainingPrice;
        public String bargainingTime;
    }
}
