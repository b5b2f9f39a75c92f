package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of search with searchType=teacher. Its rows are teachers, though the class is named
 * ProjectList; ifFacus is "true" when the user follows the teacher.
 */
public class SearchTeacherBean {
    public String flag;
    public String message;
    public int total;
    public ArrayList<ProjectList> list;

    public static class ProjectList {
        public String userID;
        public String name;
        public String headPortrait;
        public String ifFacus;
    }
}
