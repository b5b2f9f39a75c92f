/*
 * Clips the ImageView's normal drawing to a circle centred in the view, with the shorter side as
 * its diameter, so a centre-cropped image shows as a disc.
 */
package com.syretec.dnapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round avatar: the image fills the view (centre-cropped) and is clipped to the largest circle
 * that fits.
 */
public class CircularImage extends ImageView {
    private final Path circle = new Path();

    public CircularImage(Context context) {
        this(context, null);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // The path is rebuilt on every draw, so a resize is picked up. A 200 by 120 view gets a
        // circle centred at (100, 60) with radius 60.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
