/*
 * Groups device photos by folder; images starts empty and is filled through the very list
 * getImages returns.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of photos on the device: its path and the paths of its images.
 */
public class ImageFolderModel {
    public String path;
    private final List<String> images = new ArrayList<>();

    public ImageFolderModel(String path) {
        this.path = path;
    }

    public List<String> getImages() {
        return images;
    }
}
