/*
 * The field order differs from PublishVideoModel's upload arguments, where subjects comes before
 * chargeType, so match fields by name when passing them.
 */
package com.syretec.dnapp.bean;

/**
 * The form of the publish screen as the presenter posts it: URL is the endpoint (insert or update),
 * Id the video being edited ("" for a new one), courseImages a JSON array of image URLs.
 */
public class PublishVideoBean {
    public String URL;
    public String Id;
    public String title;
    public String detail;
    public String videoUrl;
    public String grade;
    public String courseImages;
    public String imageUrl;
    public String chargeType;
    public String subjects;
    public String price;
}
