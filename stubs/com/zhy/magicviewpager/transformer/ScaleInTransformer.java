/*
 * Stand-in for magicviewpager's ScaleInTransformer (com.zhy.magicviewpager.transformer): the page
 * in the middle shows at full size and the pages beside it shrink toward it.
 */
package com.zhy.magicviewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleInTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - distance);
        // A page to the left shrinks toward its right edge, one to the right toward its left edge.
        page.setPivotX(position < 0 ? page.getWidth() : 0);
        page.setPivotY(page.getHeight() / 2f);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
