/*
 * Stand-in for VideoPlayerManager's ScalableTextureView (com.volokh.danylo.video_player_manager.ui):
 * a TextureView that scales the video frame by its ScaleType.
 */
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {

    public enum ScaleType {
        /** The frame is stretched to the view's bounds. */
        FILL
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Here scaleType is ignored; the library keeps it and scales the frame by the video's size.
     */
    public void setScaleType(ScaleType scaleType) {
        // FILL: the texture covers the view as it is, with no extra transform.
        setTransform(new Matrix());
    }
}
