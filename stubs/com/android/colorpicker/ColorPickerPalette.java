/*
 * Stand-in for the AOSP colour picker library (com.android.colorpicker, ColorPickerPalette), which
 * Maven Central doesn't serve: a table of round colour swatches in rows of the given number of
 * columns; the selected colour is marked, and a tapped swatch is reported to the listener.
 */
package com.android.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener;

public class ColorPickerPalette extends TableLayout {
    // Size 1 is the library's ColorPickerDialog.SIZE_LARGE; any other size gets small swatches.
    private static final int SIZE_LARGE = 1;

    private OnColorSelectedListener onColorSelectedListener;
    private int swatchLength;
    private int marginSize;
    private int numColumns;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int size, int columns, OnColorSelectedListener listener) {
        numColumns = columns;
        float density = getResources().getDisplayMetrics().density;
        swatchLength = Math.round((size == SIZE_LARGE ? 64 : 48) * density);
        marginSize = Math.round((size == SIZE_LARGE ? 16 : 4) * density);
        onColorSelectedListener = listener;
        // Columns may shrink so that a long row still fits the dialog.
        setShrinkAllColumns(true);
    }

    public void drawPalette(int[] colors, int selectedColor) {
        if (colors == null) return;
        removeAllViews();
        TableRow row = new TableRow(getContext());
        int rowElements = 0;
        for (int color : colors) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getContext(), color, color == selectedColor, onColorSelectedListener);
            TableRow.LayoutParams params = new TableRow.LayoutParams(swatchLength, swatchLength);
            params.setMargins(marginSize, marginSize, marginSize, marginSize);
            row.addView(swatch, params);
            if (++rowElements == numColumns) {
                addView(row);
                row = new TableRow(getContext());
                rowElements = 0;
            }
        }
        if (rowElements > 0) {
            addView(row);
        }
    }
}
