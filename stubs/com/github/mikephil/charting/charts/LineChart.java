/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), which Maven
 * Central doesn't serve: a View that draws each data set of its LineData as a line, with the
 * labels of the left, right and x axis (from their formatters) and a legend of the set labels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private static final int LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(10 * density);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The description is stored but never drawn here, whereas MPAndroidChart draws its text on the
     * chart.
     */
    public void setDescription(Description description) {
        this.description = description;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;

        // Range of the data
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) { // no entries
            xMin = 0;
            xMax = 1;
        }
        // The left axis' fixed range wins over the data's
        if (!Float.isNaN(axisLeft.getAxisMinimum())) yMin = axisLeft.getAxisMinimum();
        if (!Float.isNaN(axisLeft.getAxisMaximum())) yMax = axisLeft.getAxisMaximum();
        if (!(yMin < yMax)) {
            yMin = Math.min(yMin, 0);
            yMax = yMin + 1;
        }

        float textHeight = textPaint.getTextSize();
        float yLabelWidth = Math.max(textPaint.measureText(axisLeft.getValueFormatter().getFormattedValue(yMin)),
                textPaint.measureText(axisLeft.getValueFormatter().getFormattedValue(yMax)));
        float left = yLabelWidth + 4 * density;
        float right = getWidth() - left;
        float top = textHeight;
        float bottom = getHeight() - 3 * textHeight;
        if (right <= left || bottom <= top) return;

        // Lines
        for (LineDataSet set : data.getDataSets()) {
            linePaint.setColor(set.getColor());
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1), b = set.getEntryForIndex(i);
                canvas.drawLine(
                        left + (a.getX() - xMin) / (xMax - xMin) * (right - left),
                        bottom - (a.getY() - yMin) / (yMax - yMin) * (bottom - top),
                        left + (b.getX() - xMin) / (xMax - xMin) * (right - left),
                        bottom - (b.getY() - yMin) / (yMax - yMin) * (bottom - top),
                        linePaint);
            }
        }

        // Axis labels
        for (int i = 0; i < LABEL_COUNT; i++) {
            float fraction = i / (float) (LABEL_COUNT - 1);
            float yValue = yMin + fraction * (yMax - yMin);
            float y = bottom - fraction * (bottom - top) + textHeight / 3;
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(axisLeft.getTextColor());
            canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(yValue), left - 2 * density, y, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(axisRight.getTextColor());
            canvas.drawText(axisRight.getValueFormatter().getFormattedValue(yValue), right + 2 * density, y, textPaint);

            float xValue = xMin + fraction * (xMax - xMin);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(xAxis.getTextColor());
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(xValue),
                    left + fraction * (right - left), bottom + textHeight, textPaint);
        }

        // Legend: a colour square and the label of each set
        float x = left;
        float y = getHeight() - textHeight / 2;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : data.getDataSets()) {
            textPaint.setColor(set.getColor());
            canvas.drawRect(x, y - textHeight * 0.8f, x + textHeight * 0.8f, y, textPaint);
            x += textHeight * 1.2f;
            textPaint.setColor(legend.getTextColor());
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + textHeight;
        }
    }
}
