/*
 * Stand-in for the AOSP colour picker library (com.android.colorpicker, ColorPickerSwatch), which
 * Maven Central doesn't serve: one round swatch of a colour, marked with a centre dot while
 * checked, that reports its colour to the listener when tapped.
 */
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {
    private final int color;
    private final OnColorSelectedListener onColorSelectedListener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.onColorSelectedListener = listener;
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(color);
        setBackground(swatch);
        if (checked) {
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            mark.setColor(Color.WHITE);
            mark.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), Color.DKGRAY);
            View checkmark = new View(context);
            checkmark.setBackground(mark);
            int markSize = Math.round(16 * getResources().getDisplayMetrics().density);
            addView(checkmark, new FrameLayout.LayoutParams(markSize, markSize, Gravity.CENTER));
        }
        setSelected(checked);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onColorSelectedListener != null) {
            onColorSelectedListener.onColorSelected(color);
        }
    }
}
