/*
 * Serializable so lists of it can travel in intent extras, as PhotoChooseSeeActivity reads them.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;

/**
 * A photo on the device and whether it is ticked in the picker.
 */
public class ImageItem implements Serializable {
    public String sourcePath;
    public boolean isSelected;
}
