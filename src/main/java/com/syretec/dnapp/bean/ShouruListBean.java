package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of billBillRecord: the teacher's income, one row per purchase of their courses. The
 * row class is named List, so java.util's is not imported.
 */
public class ShouruListBean {
    public String flag;
    public ArrayList<List> list;

    public static class List {
        public double price;
        public String subject;
        public String userID;
        public String createAt;
    }
}
