/*
 * Serializable holder for one video's detail page: status strings compared as text, a double
 * price, and the video itself in videoDetile with its author in UserInfo.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoDetailsBean implements Serializable {

    public String bargainState;
    public String buyStatus;
    public String collectStatus;
    public String isMine;
    /**
     * Typed as the inner VideoList below, not the top-level VideoList.
     */
    public VideoList videoDetile;
    public double videoPrice;
    public String flag;
    public String message;

    /**
     * An inner, non-static class, distinct from the top-level VideoList. It lacks createAt and
     * isChoose, and price here is an int, while videoPrice above is a double.
     */
    public class VideoList implements Serializable {

        public int browseNum;
        public String chargeType;
        public int collectionNum;
        public String detail;
        public String grade;
        public String imageUrl;
        public int peopleBuy;
        public int price;
        public String recommended;
        public String subjects;
        public String title;
        public String userID;
        public String videoUrl;
        public String _id;
        public UserInfo userInfo;
        public ArrayList<String> courseImages;
    }

    /**
     * Also used as the type of the top-level VideoList's userInfo field.
     */
    public class UserInfo implements Serializable {

        public String headPortrait;
        public String name;
    }
}
