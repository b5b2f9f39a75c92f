/*
 * Serializable page of VideoList entries with a total count, a status flag and a message. It has
 * the same shape as VideoFreelistBean, without the nested class.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoGuanlistBean implements Serializable {

    public String flag;
    public int allCount;
    public String message;
    public ArrayList<VideoList> list;

}
