/*
 * Holds a vertical LinearLayout of fixed-height TextViews, padded with offset blank rows at each
 * end, inside a ScrollView sized to show 2*offset+1 rows. Scrolling updates selectedIndex and the
 * row colours as it moves. Lifting the finger starts a 50 ms poll that waits for the scroll to
 * stop, then snaps and notifies. setOffset and setItems rebuild the rows and reset the selection,
 * so a selection must be set after them.
 */
package com.syretec.dnapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the items scroll vertically and the row between the two lines is the selected
 * one. setOffset sets how many rows show above and below it. When a scroll stops, the wheel
 * snaps to the nearest row and tells the listener. getSeletedIndex is an index into the items.
 */
public class WheelViewMe extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout rows;
    private final List<String> items = new ArrayList<>();
    private final Paint linePaint = new Paint();
    /**
     * 40 dp in pixels, rounded; each row has this height, and snapped scroll positions are
     * multiples of it.
     */
    private final int itemHeight;
    private int offset = 1;
    private int selectedIndex;
    private int lastScrollY;
    private OnWheelViewListener listener;

    /**
     * Keeps reposting itself while the scroll position still changes between two checks, so a
     * fling is waited out. Because of the offset blank rows, a scroll of k rows puts item k in the
     * middle row. With 80 px rows, a stop at 130 rounds to item 2 and snaps to 160.
     */
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            smoothScrollTo(0, selectedIndex * itemHeight);
            if (listener != null && !items.isEmpty()) {
                listener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    };

    public WheelViewMe(Context context) {
        this(context, null);
    }

    public WheelViewMe(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density + 0.5f);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        linePaint.setColor(Color.parseColor("#FFC72F"));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setOffset(int offset) {
        this.offset = offset;
        buildRows();
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        buildRows();
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the wheel to the given item without telling the listener.
     */
    void setSelection(final int index) {
        // The scroll is posted because ScrollView clamps scrollTo to its child's size, which is
        // zero before the first layout.
        selectedIndex = index;
        refreshColors();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, index * itemHeight);
            }
        });
    }

    private void buildRows() {
        rows.removeAllViews();
        // Three items with offset 1 give five rows, the first and last blank.
        for (int i = 0; i < items.size() + offset * 2; i++) {
            boolean blank = i < offset || i >= items.size() + offset;
            TextView row = new TextView(getContext());
            row.setText(blank ? "" : items.get(i - offset));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER);
            row.setSingleLine(true);
            rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        }
        selectedIndex = 0;
        scrollTo(0, 0);
        refreshColors();
        requestLayout();
    }

    /**
     * The highlighted row is selectedIndex shifted past the offset blank rows at the top.
     */
    private void refreshColors() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(Color.parseColor(i == selectedIndex + offset ? "#333333" : "#BBBBBB"));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's height: offset 1 makes the wheel exactly three rows, or 120 dp,
        // tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Rounds to the nearest row and clamps to the item range. With no items the upper bound is
        // -1, hence the isEmpty check below.
        int index = Math.max(0, Math.min(items.size() - 1, Math.round((float) t / itemHeight)));
        if (index != selectedIndex && !items.isEmpty()) {
            selectedIndex = index;
            refreshColors();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            // Removing the pending check first keeps a single polling chain when several up or
            // cancel events arrive.
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, 50);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The canvas here is in scrolled content coordinates, so adding the scroll keeps the two
        // lines fixed on screen around the middle row.
        float top = getScrollY() + offset * itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }
}
