package com.syrovik.sunnytrack.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import astro.sun.core.StyleableAttrs;

/**
 * Draws a circle filled with the color given by its attribute, filling out the layout. The circle disappears when the view is
 * disabled using {@link SmallColoredCircleView#setEnabled(boolean)}.
 */

public class SmallColoredCircleView extends View {
    private boolean enabled = true;
    private int color;
    /**
     * Has the size this View needs to perfectly fill out the circle. Must therefore be recalculated if the width/height changed.
     */
    private RectF bounds;

    /**
     * Reused in {@link SmallColoredCircleView#onDraw(Canvas)}.
     */
    private Paint fillPaint;

    public SmallColoredCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // fillPaint must exist before setColor is called below, since setColor writes into it.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs
                .SmallColoredCircleView, 0, 0);
        try {
            setColor(a.getColor(0, Color.BLACK));
        } finally {
            a.recycle();
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // bounds stays null until the first size change, so nothing is drawn before layout.
        if (enabled && bounds != null)
            canvas.drawOval(bounds, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Subtracting 1 keeps the right and bottom edge of the oval on the last pixel. For
        // example, 40 x 40 gives 0..39.
        bounds = new RectF(0, 0, w - 1, h - 1);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only this flag is changed, and isEnabled reports it. When false, onDraw skips the
        // circle.
        this.enabled = enabled;
        invalidate();
    }
}
