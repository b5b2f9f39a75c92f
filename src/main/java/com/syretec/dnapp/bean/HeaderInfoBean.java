/*
 * Reuses UserInfoBean.MyInfo for the profile fields under data.
 */
package com.syretec.dnapp.bean;

/**
 * The reply of getMySetting: the user's avatar, name, intro and gender.
 */
public class HeaderInfoBean {
    public String flag;
    public UserInfoBean.MyInfo data;
}
