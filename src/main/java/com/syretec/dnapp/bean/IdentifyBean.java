/*
 * The same type serves both directions: a request fills data, and a reply is read only for flag.
 */
package com.syretec.dnapp.bean;

/**
 * The body of openUploadVideoAudit (a teacher's identity papers) and its reply (flag only).
 */
public class IdentifyBean {
    public String flag;
    public Data data;

    public static class Data {
        public String name;
        public String documentType;
        public String documentNumber;
        public String documentImage;
    }
}
