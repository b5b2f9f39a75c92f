package com.syretec.dnapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Crops the image to the target size and rounds its corners with the given radius in px.
 * setCorners names the corners to leave square; by default all four are rounded.
 */
public class RoundedTransform extends BitmapTransformation {
    private final int radius;
    private boolean squareLeftTop, squareRightTop, squareLeftBottom, squareRightBottom;

    public RoundedTransform(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    /**
     * true leaves that corner square; false rounds it.
     */
    public void setCorners(boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom) {
        squareLeftTop = leftTop;
        squareRightTop = rightTop;
        squareLeftBottom = leftBottom;
        squareRightBottom = rightBottom;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap source = TransformationUtils.centerCrop(null, toTransform, outWidth, outHeight);
        int w = source.getWidth(), h = source.getHeight();
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        if (squareLeftTop) canvas.drawRect(0, 0, radius, radius, paint);
        if (squareRightTop) canvas.drawRect(w - radius, 0, w, radius, paint);
        if (squareLeftBottom) canvas.drawRect(0, h - radius, radius, h, paint);
        if (squareRightBottom) canvas.drawRect(w - radius, h - radius, w, h, paint);
        return result;
    }

    @Override
    public String getId() {
        return "RoundedTransform" + radius + squareLeftTop + squareRightTop + squareLeftBottom + squareRightBottom;
    }
}
