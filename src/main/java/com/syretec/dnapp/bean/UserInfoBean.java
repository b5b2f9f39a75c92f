/*
 * Serializable holder for a user profile: MyInfo with an optional TeacherInfo, the user's projects
 * and videos, and status and message strings. The nested types only hold data; they share no state
 * and need no call order.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfoBean implements Serializable {

    public MyInfo myInfo;
    public ArrayList<ProjectInfo> projectList;
    public ArrayList<VideoList> videoList;
    public String flag;
    public String message;
    public String ifFacus;
    public String ifMine;

    public static class MyInfo implements Serializable {

        /**
         * Null unless the user also has teacher data; grade and subjects inside it are lists of
         * strings.
         */
        public TeacherInfo teacherInfo;
        public String certificationState;
        public String gender;
        public String headPortrait;
        public String name;
        public String personalProfile;
        public String telephone;
        public String userID;
        public String _id;
    }

    public static class TeacherInfo implements Serializable {

        public String first;
        public String introduce;
        public String name;
        public String style;
        public ArrayList<String> grade;
        public ArrayList<String> subjects;
    }

    /**
     * Not the same type as TopicPublishBean.ProjectInfo. This one adds projectID, _id and an int
     * buyNumber.
     */
    public static class ProjectInfo implements Serializable {

        public String discount;
        public String discountAfterPrice;
        public String discountBeforePrice;
        public String projectGrade;
        public String projectID;
        public String projectIntro;
        public String projectSubjects;
        public String projectTitle;
        public int buyNumber;
        public String _id;
        /**
         * Starts as an empty list, so it stays non-null unless something assigns null.
         */
        public ArrayList<String> projectVideoArr = new ArrayList<>();
    }

}
