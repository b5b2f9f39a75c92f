package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of search with searchType=project.
 */
public class SearchTopicBean {
    public String flag;
    public String message;
    public int total;
    public ArrayList<ProjectList> projectList;

    /**
     * The same topic row as the home list's.
     */
    public static class ProjectList extends MainTopicBean.ProjectList {
    }
}
