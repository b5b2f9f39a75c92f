/*
 * A flag together with the storage token and key.
 */
package com.syretec.dnapp.bean;

/**
 * The reply of getDNVideoToken (image uploads) and getDNVideoToken2 (video uploads, which also
 * carries the storage key).
 */
public class GetQiniuTokenBean {
    public String flag;
    public String qiniuToken;
    public String qiniuKey;
}
