/*
 * Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components), which
 * Maven Central doesn't serve: the text colour shared by axes and legend.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private int textColor = Color.BLACK;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
