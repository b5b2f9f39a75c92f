/*
 * Serializable holder for the project data of a topic being published. Prices and discount are
 * kept as strings, and the video list starts empty rather than null, so callers can add to it at
 * once.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TopicPublishBean implements Serializable {
    public ProjectInfo projectInfo;

    public static class ProjectInfo implements Serializable {
        public String projectSubjects;
        public String projectTitle;
        public String discount;
        public String projectGrade;
        public String discountAfterPrice;
        public String discountBeforePrice;
        public String projectIntro;
        public ArrayList<String> projectVideoArr = new ArrayList<>();
    }
}
