/*
 * Holds a flag, a message, a total and the rows as VideoList items.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of search with searchType=video.
 */
public class SearchCourseBean {
    public String flag;
    public String message;
    public int total;
    public ArrayList<VideoList> list;
}
