/*
 * Holds a flag, a count and answer rows, each with the answerer's name, avatar and time plus a
 * text or a picture.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getAnQuCommentsList: a page of answers to a question.
 */
public class QuestionCommentBean {
    public String flag;
    public int allCount;
    public ArrayList<Comment> list;

    /**
     * countent (so spelt, as the post param postAnQuestion sends it) is the text; anquImage the
     * picture of a picture answer.
     */
    public static class Comment {
        public String name;
        public String headPortrait;
        public String time;
        public String countent;
        public String anquImage;
    }
}
