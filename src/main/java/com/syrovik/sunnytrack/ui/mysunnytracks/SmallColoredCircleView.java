/*
 * Draws a single anti-aliased filled oval that fills the view, using the colour from the first
 * styled attribute in AppAttrs.attrs (black if unset). Drawing stops while the view's own enabled
 * flag is false.
 */
package com.syrovik.sunnytrack.ui.mysunnytracks;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrovik.sunnytrack.AppAttrs;

public class SmallColoredCircleView extends View {
    private int color;
    private boolean enabled = true;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds;

    public SmallColoredCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setStyle(Paint.Style.FILL);
        // Only index 0 of the attribute set is read; the TypedArray is recycled in finally even if
        // reading the colour fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppAttrs.attrs, 0, 0);
        try {
            setColor(a.getColor(0, Color.BLACK));
        } finally {
            a.recycle();
        }
    }

    public int getColor() {
        return this.color;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bounds stays null until the first onSizeChanged, so nothing is drawn before layout.
        if (this.enabled && this.bounds != null) {
            canvas.drawOval(this.bounds, this.paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Using w - 1 and h - 1 keeps the oval inside the last pixel, e.g. a 24×24 view draws
        // within 0..23.
        this.bounds = new RectF(0.0f, 0.0f, (float) (w - 1), (float) (h - 1));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColor(int color) {
        this.color = color;
        this.paint.setColor(color);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super.setEnabled, so only this flag, which isEnabled returns, changes;
        // drawing then hides or shows the circle.
        this.enabled = enabled;
        invalidate();
    }
}
