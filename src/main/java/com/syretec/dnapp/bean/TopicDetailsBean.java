/*
 * Serializable holder for a topic's details: three status strings, one Project with its prices,
 * purchase count and teacher fields, and the topic's videos as shared VideoList entries. It has no
 * logic, and nothing in it checks the values.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TopicDetailsBean implements Serializable {

    public String flag;
    public String isMine;
    public String ifBuy;
    /**
     * Null until assigned; the nested Project holds the prices as doubles and buyNumber as an int.
     */
    public Project project;
    public ArrayList<VideoList> projectVideoArr;

    public static class Project implements Serializable{

        public int buyNumber;
        public double discountAfterPrice;
        public double discountBeforePrice;
        public String headPortrait;
        public String name;
        public String projectGrade;
        public String projectIntro;
        public String projectSubjects;
        public String projectTitle;
    }

}
