/*
 * Uses an EditText for the keyboard and text handling but draws its own face: dividing lines and
 * one dot per digit typed. onTextChanged redraws on each edit and reports once the full length is
 * reached. initStyle changes the digit count, the paints and the background after construction.
 */
package com.syretec.dnapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A PIN entry of a fixed number of digits: a row of boxes, a dot in each box that holds a digit.
 * When the last box is filled it tells the listener the whole PIN.
 */
public class SixPwdNewView extends EditText {

    public interface OnTextFinishListener {
        void onFinish(String content);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Must agree with the LengthFilter; initStyle updates both together.
     */
    private int length = 6;
    private float dotRadius;
    private OnTextFinishListener listener;

    public SixPwdNewView(Context context) {
        this(context, null);
    }

    public SixPwdNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setCursorVisible(false);
        setLongClickable(false);
        setTextColor(Color.TRANSPARENT);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * bgDrawableRes frames the boxes, length is the number of digits, lineWidth (dp) and
     * lineColorRes draw the lines between boxes, dotColorRes and dotSize (dp) the dots.
     */
    public void initStyle(int bgDrawableRes, int length, float lineWidth, int lineColorRes, int dotColorRes, int dotSize) {
        float density = getResources().getDisplayMetrics().density;
        setBackgroundResource(bgDrawableRes);
        this.length = length;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        linePaint.setColor(getResources().getColor(lineColorRes));
        linePaint.setStrokeWidth(lineWidth * density);
        dotPaint.setColor(getResources().getColor(dotColorRes));
        // The radius is a fifth of dotSize in pixels: dotSize 10 at density 3 gives 30 px, so
        // radius 6.
        dotRadius = dotSize * density / 5;
        invalidate();
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.listener = listener;
    }

    public void clearText() {
        // Setting empty text goes through onTextChanged, which redraws with no dots.
        setText("");
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        invalidate();
        // Fires whenever the text reaches exactly length characters, so deleting a digit and
        // typing another reports again. The filter stops the text from growing past that length.
        if (listener != null && text.length() == length) {
            listener.onFinish(text.toString());
        }
    }

    /**
     * Skips super, so the EditText's own text and cursor are never drawn; the background still is,
     * since View.draw paints it before onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The boxes are equal slices of the width. A view 600 px wide with 6 digits has 100 px
        // boxes, lines at 100 to 500, and dots centred at 50, 150 and so on.
        float boxWidth = (float) getWidth() / length;
        for (int i = 1; i < length; i++) {
            canvas.drawLine(boxWidth * i, 0, boxWidth * i, getHeight(), linePaint);
        }
        for (int i = 0; i < getText().length(); i++) {
            canvas.drawCircle(boxWidth * (i + 0.5f), getHeight() / 2f, dotRadius, dotPaint);
        }
    }
}
