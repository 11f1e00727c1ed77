/*
 * Single-line text view that, after setFocus(true), scrolls its text endlessly when it is wider
 * than the view, and otherwise shows dimmed text cut with an ellipsis. onDraw stamps a start time
 * on the first focused frame. drawScrolling turns elapsed time into a pixel offset, draws the text
 * twice at shifted left paddings, then invalidates so it draws again.
 */
package com.cybedor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MScollingTextView extends TextView {
    /**
     * Speed is pixels per millisecond, gap is the blank pixels between the two copies, and delay
     * is the pause in milliseconds before scrolling begins.
     */
    private double speed = 0.04;
    private int gap = 50;
    private long delay = 1000;
    /**
     * Set by setFocus so the next focused draw restarts timing from zero.
     */
    private boolean needsReset;
    private long startTime;
    private boolean focused;
    private int measureSpec;

    public MScollingTextView(Context context) {
        super(context);
        init();
    }

    public MScollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MScollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine(true);
        setFocus(false);
        needsReset = true;
        // An unspecified spec lets measure report the whole line's width rather than the width the
        // parent allows.
        measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        this.needsReset = true;
        if(this.focused) {
            setTextColor(Color.WHITE);
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setMarqueeRepeatLimit(-1);
        } else {
            setTextColor(0x66ffffff);
            setEllipsize(TextUtils.TruncateAt.END);
        }

        invalidate();
    }

    @Override
    public boolean requestFocus(int direction, Rect previousFocusedRect) {
        // Always refuses real focus; the focused look is driven only by setFocus.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(focused) {
            if (needsReset) {
                startTime = System.currentTimeMillis();
                needsReset = false;
            }

            drawScrolling(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    @SuppressLint("WrongCall")
    private void drawScrolling(Canvas canvas) {
        long now = System.currentTimeMillis();
        long timePassed = now - startTime;

        // Remeasures without a width limit; scrolling starts only when this full width exceeds the
        // view's width.
        measure(measureSpec, measureSpec);
        int viewWidth = getWidth();
        int textWidth = getMeasuredWidth();

        if((timePassed > delay) && (textWidth > viewWidth)) {
            // Example: with delay 1000 and speed 0.04, after 3500 ms scroll is 2500 * 0.04 = 100
            // px.
            int scroll = (int)((timePassed - delay) * speed);
            int max = textWidth + gap;

            // go to the next scroll when one loop ends
            if(scroll > max) {
                // Resetting startTime puts the next frames back inside delay, so the text pauses
                // at its start after each loop. With textWidth 400, max is 450, which is reached
                // 11250 ms after the delay.
                scroll %= max;
                startTime = now;
            }

            int position = 0 - scroll;
            int nextPosition = position + textWidth + gap;

            setPadding(position, 0, 0, 0);
            super.onDraw(canvas);
            setPadding(nextPosition, 0, 0, 0);
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }

        // Restores zero padding before the next measure; invalidate keeps frames coming for as
        // long as the view draws focused.
        setPadding(0, 0, 0, 0);
        invalidate();
    }
}
