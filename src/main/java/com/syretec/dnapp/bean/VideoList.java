/*
 * Serializable record for one video, shared by the list, user and topic beans. Its author is typed
 * as VideoDetailsBean.UserInfo, so that inner class is needed to hold the author.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoList implements Serializable {

    public int browseNum;
    public String chargeType;
    public int collectionNum;
    public String createAt;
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
    public VideoDetailsBean.UserInfo userInfo;
    public ArrayList<String> courseImages;
    /**
     * Starts false on every new instance; the other fields stay null or zero until assigned.
     */
    public boolean isChoose = false;

}
