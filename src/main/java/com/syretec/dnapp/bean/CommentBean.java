/*
 * Holds one page of comments with a flag and a count; each row carries the commenter, the text and
 * when it was posted, split into date and time.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getCommentsList: a page of a video's comments.
 */
public class CommentBean {
    public String flag;
    public int allCount;
    public ArrayList<MyInfo> commentsList;

    /**
     * isMine is "true" on the user's own comments, which may be deleted.
     */
    public static class MyInfo {
        public String commentID;
        public String content;
        public String name;
        public String headPortrait;
        public String date;
        public String time;
        public String isMine;
    }
}
