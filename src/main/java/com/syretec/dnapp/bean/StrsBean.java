package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * A list of names, stored as JSON in the prefs DNAPP_GRADE and DNAPP_LABELS.
 */
public class StrsBean {
    public ArrayList<String> strs;
}
