/*
 * The profile text fields are strings; fans and focus are plain counts.
 */
package com.syretec.dnapp.bean;

/**
 * The reply of getNumAndHead: the signed-in user's profile with the fan and follow counts.
 */
public class MyInfoBean {
    public String flag;
    public String headPortrait;
    public String name;
    public String grade;
    public String personalProfile;
    public String gender;
    public int fans;
    public int focus;
}
