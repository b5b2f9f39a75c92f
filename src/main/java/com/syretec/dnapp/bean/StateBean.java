package com.syretec.dnapp.bean;

/**
 * The plain reply of most backend calls.
 */
public class StateBean {
    public String flag;
    public String message;
    public String grade;
}
