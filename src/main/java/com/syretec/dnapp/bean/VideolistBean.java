/*
 * Serializable page of videos with a count, a flag and a message. Unlike the other list beans, the
 * list field here is named videoList, not list.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideolistBean implements Serializable {

    public String flag;
    public int allCount;
    public String message;
    public ArrayList<VideoList> videoList;

    public class UserInfo implements Serializable{

        public String headPortrait;
        public String name;
    }
}
