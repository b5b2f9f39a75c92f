package com.syretec.dnapp.bean;

/**
 * The data a list player carries: the cover, the title and the row it plays in.
 */
public class VideoBean {
    private String image;
    private String title;
    private int listPosition;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }
}
