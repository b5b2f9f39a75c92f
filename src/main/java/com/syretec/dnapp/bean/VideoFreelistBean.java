/*
 * Serializable page of VideoList entries with a total count, a flag and a message. Its nested
 * UserInfo is not the type of any field here.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoFreelistBean  implements Serializable {

    public String flag;
    public int allCount;
    public String message;
    public ArrayList<VideoList> list;

    public class UserInfo implements Serializable{

        public String name;
        public String headPortrait;
    }
}
