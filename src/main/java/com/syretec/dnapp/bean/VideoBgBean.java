/*
 * Serializable holder for a status flag, a message and a list of image strings.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoBgBean implements Serializable {

    public String flag;
    public String message;
    public ArrayList<String> imageList;
}
