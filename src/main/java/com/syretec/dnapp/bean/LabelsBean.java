/*
 * Holds a flag and two string lists: gradeList for grades and labelList for subjects.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getHomeLabelList: the grades and the subjects.
 */
public class LabelsBean {
    public String flag;
    public ArrayList<String> gradeList;
    public ArrayList<String> labelList;
}
