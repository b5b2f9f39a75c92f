/*
 * Holds the stream list read from a video's avinfo reply. DetailLeftFragment parses the first
 * stream's duration string as a number of seconds.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoDurationBean implements Serializable {

    public ArrayList<Format> streams;

    public class Format{
        public String duration;
    }
}
