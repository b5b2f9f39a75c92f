/*
 * Serves two replies with one shape: a flag, a message, a count and the topic rows.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getProjectList and getMyBuyproject: a page of topics.
 */
public class MainTopicBean {
    public String flag;
    public String message;
    public int allCount;
    public ArrayList<ProjectList> projectList;

    /**
     * A topic row with its teacher's name and avatar; projectVideoArr holds the ids of its videos.
     */
    public static class ProjectList {
        public String projectID;
        public String projectTitle;
        /**
         * The price arrives as a string.
         */
        public String discountAfterPrice;
        public String projectGrade;
        public String projectSubjects;
        public String headPortrait;
        public String name;
        public ArrayList<String> projectVideoArr;
    }
}
