/*
 * Builds one rounded TextView per string and places the views in rows. onMeasure and onLayout use
 * the same wrap rule, so the positions match the measured size. Each tag owns its background
 * drawable, which its click handler recolours through a ValueAnimator before notifying the
 * listener. The animation flag and the listener are fields read at tap time, so changing them
 * later also affects tags already shown.
 */
package com.syretec.dnapp.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Tags laid out left to right, wrapping onto new lines. Tapping a tag reports its text; while
 * the unchecked-colour animation is on, the tapped tag also flashes the checked colour and fades
 * back to the unchecked one.
 */
public class FlowlayoutTags extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    private static final int CHECKED_COLOR = Color.parseColor("#FFC72F");
    private static final int UNCHECKED_COLOR = Color.parseColor("#F2F2F2");
    /**
     * Pixel gap used both between tags on a line and between lines.
     */
    private final int spacing;
    private boolean uncheckedColorAnimation = true;
    private OnTagClickListener listener;

    public FlowlayoutTags(Context context) {
        this(context, null);
    }

    public FlowlayoutTags(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(10);
    }

    /**
     * Replaces every existing tag; an empty list leaves the group empty, and its height shrinks to
     * the padding.
     */
    public void setTags(List<String> tags) {
        removeAllViews();
        for (final String tag : tags) {
            final TextView tagView = new TextView(getContext());
            tagView.setText(tag);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tagView.setTextColor(Color.parseColor("#666666"));
            tagView.setSingleLine(true);
            tagView.setPadding(dp(12), dp(6), dp(12), dp(6));
            // A drawable per tag, so the flash recolours only the tapped one.
            final GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(14));
            background.setColor(UNCHECKED_COLOR);
            tagView.setBackground(background);
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uncheckedColorAnimation) {
                        // Runs from the checked colour to the unchecked one over 300 ms, so the
                        // tag ends in its resting colour. Quick repeated taps start overlapping
                        // animators on the same drawable.
                        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), CHECKED_COLOR, UNCHECKED_COLOR);
                        animator.setDuration(300);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                background.setColor((Integer) animation.getAnimatedValue());
                            }
                        });
                        animator.start();
                    }
                    if (listener != null) {
                        listener.onTagClick(tag);
                    }
                }
            });
            addView(tagView);
        }
    }

    public void setTagsUncheckedColorAnimation(boolean animation) {
        uncheckedColorAnimation = animation;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, no tag ever wraps and the width becomes that of the widest line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 test keeps the first tag of a line on that line even when it is wider than
            // the content, so no empty line appears.
            if (x > 0 && x + child.getMeasuredWidth() > contentWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            // x carries a trailing gap after each tag, which is removed here. With a 20 px gap and
            // tags 100 and 80 wide, x reaches 220 and usedWidth 200; a 60-wide tag then wraps if
            // the content is 250 wide.
            usedWidth = Math.max(usedWidth, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int width = maxWidth == Integer.MAX_VALUE ? usedWidth + getPaddingLeft() + getPaddingRight() : maxWidth;
        // The height is the top of the last line plus that line's tallest tag, resolved against
        // the parent's height spec.
        setMeasuredDimension(width, resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the final width, so the wrap points equal those from onMeasure as long as the width
        // given matches the measured one.
        int contentWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > contentWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x, top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to nearest: 7 dp at density 1.5 is 10.5, which becomes
        // 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
