/*
 * Both addresses are fixed once, when the class loads, so changing the property later has no
 * effect.
 */
package com.syretec.dnapp.base;

public class AppConstants {
    /**
     * The backend. It points at this machine; the system property dnapp.base.url overrides it.
     */
    public static final String BASE_URL = System.getProperty("dnapp.base.url", "http://127.0.0.1:18080");
    /**
     * Where uploaded files are served, each under its upload key: the backend's files.
     */
    public static final String FILE_URL = BASE_URL + "/files/";
}
