/*
 * Holds a flag, a message, a count and question rows; each row carries the asker, text, picture,
 * grade, subjects, time, and browse and answer counts.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply of getAnQuLists: a page of questions.
 */
public class QuestionBean {
    public String flag;
    public String message;
    public int allCount;
    public ArrayList<Project> list;

    /**
     * One question; handed to QuestionDetailsActivity as the extra "info".
     */
    public static class Project implements Serializable {
        public String id;
        public String name;
        public String headPortrait;
        public String content;
        public String anquImage;
        public String grade;
        public String subjects;
        public String time;
        public int browseNum;
        public int answerNum;
    }
}
