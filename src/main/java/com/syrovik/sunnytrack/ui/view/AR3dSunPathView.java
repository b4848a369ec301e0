package com.syrovik.sunnytrack.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import astro.sun.core.StyleableAttrs;
import astro.sun.core.util.PreferenceHelper;
import astro.sun.core.model.SunData;
import astro.sun.core.model.SunPath;
import astro.sun.core.model.SkyPoint;

import com.syrovik.sunnytrack.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws the sun paths on top of the camera background. The sky points are placed relative to the direction the device is
 * pointing to, as given by {@link #setSensorDataDeg(float[])}, and scaled by the field of view set with
 * {@link #setFieldOfView(float, float)}. Nothing is drawn until both of them and the sun data are set.
 */
public class AR3dSunPathView extends View {

    /** The horizontal size of the view, in the same unit as the sensor data. Must be set by
     * {@link #setFieldOfView(float, float)}. */
    private float fieldOfViewX;
    /** The vertical size of the view, as described in {@link #fieldOfViewX}. */
    private float fieldOfViewY;
    /** Is {@code sqrt(fieldOfViewX^2 + fieldOfViewY^2)} */
    private float viewRadius;
    /** Is needed to calculate the x-coordinate relative to our screen's width. */
    private float scaleX;
    /** Is needed to calculate the y-coordinate relative to our screen's height. */
    private float scaleY;

    private SunData sunData;

    /** The orientation values of the device in degrees:
     * <ol><li>The first value is compared with the azimuth of the sky points.</li>
     * <li>The second value is compared with the altitude of the sky points.</li>
     * <li>The third value is used to rotate the canvas before creating the output of this view.</li></ol>
     * This variable must be set before calling {@link #onDraw(Canvas)} to provide up-to-date output.
     * */
    private float[] sensorDataDeg;

    /** Format of the date label drawn next to a reference sun path. */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM", Locale.getDefault());

    private Paint labelPaint;
    /** Has the same text size as {@link #labelPaint}. */
    private Paint dimLabelPaint;
    private Paint sunPathPaint;
    private Paint trackPaint;
    private Paint horizonPaint;
    private Paint sunPaint;
    private Paint sunGlowPaint;
    private Paint labelBackgroundPaint;
    private Paint dimLabelBackgroundPaint;
    private Paint bitmapPaint;

    private Bitmap sunBitmap;

    public AR3dSunPathView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float labelTextSize, currentPathWidth, defaultPathWidth;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.AR3dSunPathView, 0, 0);
        try {
            // The indices are positions in StyleableAttrs.AR3dSunPathView. Missing attributes give
            // 0, i.e. zero text size and stroke widths.
            labelTextSize = a.getDimension(2, 0);
            currentPathWidth = a.getDimension(1, 0);
            defaultPathWidth = a.getDimension(0, 0);
        } finally {
            a.recycle();
        }

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        dimLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimLabelPaint.setTextSize(labelPaint.getTextSize());
        dimLabelPaint.setColor(Color.argb(120, 255, 255, 255));
        dimLabelPaint.setTextAlign(Paint.Align.CENTER);
        sunPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPathPaint.setColor(Color.argb(60, 255, 204, 51));
        sunPathPaint.setStyle(Paint.Style.STROKE);
        sunPathPaint.setStrokeWidth(currentPathWidth);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.argb(40, 255, 255, 255));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(defaultPathWidth);
        horizonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        horizonPaint.setColor(Color.argb(50, 50, 50, 255));
        horizonPaint.setStyle(Paint.Style.STROKE);
        horizonPaint.setStrokeWidth(defaultPathWidth);
        sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme()));
        sunPaint.setStyle(Paint.Style.FILL);
        sunGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunGlowPaint.setColor(Color.argb(60, 255, 255, 255));
        sunGlowPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBackgroundPaint.setColor(Color.argb(80, 0, 0, 0));
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        dimLabelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimLabelBackgroundPaint.setColor(Color.argb(50, 0, 0, 0));
        dimLabelBackgroundPaint.setStyle(Paint.Style.FILL);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        sunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun);
    }

    /**
     * @param azimuth the azimuth to be converted to an x-offset.
     * @param centerX is the azimuth at the center of the screen, i.e. sensorDataDeg[0].
     * @return the x-offset from the center of this view that corresponds to the given azimuth.
     */
    private float scaleX(float azimuth, float centerX) {
        // An azimuth greater than the center gives a positive offset, i.e. right of the center.
        // For example, with scaleX 18 an azimuth 5 units right of center lies 90 px right. The
        // difference is wrapped into -180..180, so 1 lies 2 units right of a center at 359.
        return ((((azimuth - centerX) % 360) + 540) % 360 - 180) * scaleX;
    }

    private float scaleY(float altitude, float centerY) {
        // The sign is reversed because screen y grows downward, so higher altitudes end up above
        // the center.
        return (centerY - altitude) * scaleY;
    }

    /**
     * Decodes {@link #sunBitmap} again after {@link #onDetachedFromWindow()} released it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (sunBitmap == null)
            sunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun);
    }

    /**
     * Recycles {@link #sunBitmap}.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The bitmap is decoded in the constructor and again in onAttachedToWindow.
        if (sunBitmap != null)
            sunBitmap.recycle();
        sunBitmap = null;
    }

    /**
     * Half of the full diagonal is wider than half of either side. For example, 60 x 40 gives
     * 36.06 against 30 and 20, so points just outside the view still count and lines reach the
     * edges.
     */
    private boolean isNearScreenPoint(SkyPoint point, float centerX, float centerY) {
        // azimuth and altitude are checked separately against half of the view's diagonal; the
        // azimuth difference is wrapped into -180..180
        if (Math.abs((((centerX - point.getAzimuth()) % 360) + 540) % 360 - 180) <= viewRadius / 2)
            return Math.abs(centerY - point.getAltitude()) <= viewRadius / 2;
        return false;
    }

    /**
     * @return the x-offset from the center of the screen where the given point is located.
     */
    private float toScreenX(SkyPoint point, float centerX) {
        return scaleX((float) (point.getAzimuth()), centerX);
    }

    private float toScreenY(SkyPoint point, float centerY) {
        return scaleY((float) (point.getAltitude()), centerY);
    }

    private PointF toScreenPoint(SkyPoint point, float centerX, float centerY) {
        return new PointF(getWidth() / 2f + toScreenX(point, centerX), getHeight() / 2f + toScreenY(point, centerY));
    }

    private void drawSunMarker(Canvas canvas, float x, float y, int minute, boolean isCurrent, boolean isCurrentDate) {
        if (isCurrent)
            canvas.drawBitmap(sunBitmap, x - sunBitmap.getWidth() / 2f, y - sunBitmap.getHeight() / 2f, bitmapPaint);
        else
            canvas.drawCircle(x, y, isCurrentDate ? sunPathPaint.getStrokeWidth() : trackPaint.getStrokeWidth() / 2,
                    isCurrentDate ? sunPaint : sunGlowPaint);
        String label = PreferenceHelper.formatMinute(minute);
        // The label is placed below the marker by 0.85 of the sun bitmap's height, even when a
        // circle is drawn instead of the bitmap.
        float yDist = sunBitmap.getHeight() * 0.85f;
        float textWidth = labelPaint.measureText(label);
        // The float variant of drawRoundRect with corner radii exists only from API 21, so older
        // versions get a plain rectangle.
        if (Build.VERSION.SDK_INT >= 21)
            canvas.drawRoundRect(x - textWidth / 2, y + yDist + labelPaint.ascent(), x + textWidth / 2,
                    y + yDist + labelPaint.descent(), 10, 10, isCurrentDate ? labelBackgroundPaint : dimLabelBackgroundPaint);
        else
            canvas.drawRect(x - textWidth / 2, y + yDist + labelPaint.ascent(), x + textWidth / 2,
                    y + yDist + labelPaint.descent(), isCurrentDate ? labelBackgroundPaint : dimLabelBackgroundPaint);
        canvas.drawText(label, x, y + yDist, isCurrentDate ? labelPaint : dimLabelPaint);
    }

    private void drawSunPath(Canvas canvas, SunPath sunPath, float centerX, float centerY, boolean isCurrentDate,
                             boolean showLabels, int day, int month) {
        // The index of each point is used as its minute of the day (full hours at multiples of 60,
        // labels from formatMinute), so every path must hold exactly 24 * 60 points.
        if (sunPath.getPoints().size() != 1440) {
            throw new IllegalArgumentException("drawSunPath needs a list of " + 24 * 60 +
                    " points, but its size is " + sunPath.getPoints().size());
        }

        // draw the path itself, from the start index (if any) up to the end index (if any)
        PointF screenLast = null;
        int startIndex;
        if (sunPath.getStartIndex() == null)
            startIndex = 0;
        else
            startIndex = sunPath.getStartIndex();
        // All 1440 points are visited once, starting at the start index and wrapping with modulo.
        // For example, start 1400 and end 30 visit 1400..1439 and then 0..30. Without an end
        // index, the whole day is drawn.
        for (int i = startIndex; i < startIndex + 1440; i++) {
            SkyPoint point = sunPath.getPoints().get(i % (24 * 60));
            // A point outside the checked area resets screenLast, so no line joins two points
            // separated by hidden ones.
            if (isNearScreenPoint(point, centerX, centerY)) {
                PointF screenNow = toScreenPoint(point, centerX, centerY);
                if (screenLast != null)
                    canvas.drawLine(screenLast.x, screenLast.y, screenNow.x, screenNow.y, isCurrentDate ? sunPathPaint :
                            trackPaint);
                screenLast = screenNow;
            } else
                screenLast = null;

            // The break comes after the end point has been drawn, so the segment ending there is
            // included.
            if (sunPath.getEndIndex() != null && i % (24 * 60) == sunPath.getEndIndex())
                break;
        }

        // add the markers with their time labels
        if (showLabels) {
            for (int i = 0; i < sunPath.getPoints().size(); i++) {
                SkyPoint point = sunPath.getPoints().get(i);

                // full hours not too close to start or end, and start and end themselves, while the sun is up
                if (point.getAltitude() >= -0.833f && (i % 60 == 0 && (
                        sunPath.getStartIndex() == null || sunPath.getStartIndex() < i - 10 || sunPath.getStartIndex() >
                        i + 10) && (sunPath.getEndIndex() == null || sunPath.getEndIndex() < i - 10 || sunPath.getEndIndex() >
                        i + 10) || sunPath.getStartIndex() != null && i == sunPath.getStartIndex() || sunPath.getEndIndex() != null &&
                        i == sunPath.getEndIndex())) {
                    if (isNearScreenPoint(point, centerX, centerY)) {
                        PointF screenDrawnPosition = toScreenPoint(point, centerX, centerY);
                        drawSunMarker(canvas, screenDrawnPosition.x, screenDrawnPosition.y, i, false, isCurrentDate);
                    }
                }
            }
            if (!isCurrentDate) {
                // draw the date of the path above its noon point
                Integer noon = sunPath.getNoonIndex();
                if (noon != null) {
                    PointF labelPos = toScreenPoint(sunPath.getPoints().get(noon), centerX, centerY);
                    // Only month and day are replaced; the year stays the current one. The month
                    // is 0-based, as Calendar expects.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    canvas.drawText(dateFormat.format(cal.getTime()).toUpperCase(), labelPos.x, labelPos.y - trackPaint
                            .getStrokeWidth() * 0.8f, dimLabelPaint);
                }
            }
        }

        // add picture of sun
        SkyPoint current = sunData.getCurrentPoint();
        // Only the current date's path draws the sun picture. Its time label comes from the
        // position of the current point within this path's list.
        if (isCurrentDate && isNearScreenPoint(current, centerX, centerY) && current.getAltitude() >= -0.833f) {
            PointF screenDrawnPosition = toScreenPoint(current, centerX, centerY);
            drawSunMarker(canvas, screenDrawnPosition.x, screenDrawnPosition.y, sunPath.getPoints().indexOf(current),
                    true, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until sensor data, sun data and a positive field of view are set. The
        // positive check also keeps the scale divisions below from dividing by zero.
        if (this.sensorDataDeg != null && sunData != null && fieldOfViewX > 0 && fieldOfViewY > 0) {
            // The scales are recomputed on every draw, so size changes take effect. They must be
            // set before any scaleX/scaleY call. For example, width 1080 with fieldOfViewX 60
            // gives 18 px per unit.
            scaleX = getWidth() / fieldOfViewX;
            scaleY = getHeight() / fieldOfViewY;

            // The field is read once, so all three values come from the same array even if
            // setSensorDataDeg is called during drawing.
            float[] sensorDataDeg = this.sensorDataDeg;
            float centerX = sensorDataDeg[0], centerY = sensorDataDeg[1], skyPolygonHorizon = 0;

            // rotate the canvas around the center of the view by the third sensor value
            canvas.rotate(-sensorDataDeg[2], getWidth() / 2f, getHeight() / 2f);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // the horizon line is extended beyond the view so that it still covers the rotated canvas
            float horizonY = getHeight() / 2f + scaleY(skyPolygonHorizon, centerY);
            if (prefs.getBoolean("pref_ar3d_show_horizon", true))
                canvas.drawLine(-getHeight(), horizonY, getWidth() + getHeight(), horizonY, horizonPaint);

            // Months are 0-based; the reference paths pass 5 and 11 for June and December.
            int day = sunData.getDate().day, month = sunData.getDate().month;
            if (prefs.getBoolean("pref_ar3d_show_21decjun_path", true)) {
                // The June path shows its labels except from May to July (months 4..6). The
                // December path shows them except in November, December and January (months 10,
                // 11, 0).
                drawSunPath(canvas, sunData.getJunePath(), centerX, centerY, false, month < 4 ||
                        month > 6, 21, 5);
                drawSunPath(canvas, sunData.getDecemberPath(), centerX, centerY, false, month < 10 && month
                        > 0, 21, 11);
            }
            drawSunPath(canvas, sunData.getCurrentPath(), centerX, centerY, true, true,
                    day, month);
        }
    }

    /**
     * Sets the size of the view and computes {@link #viewRadius} from it.
     *
     * @param angle the horizontal size of the field of view
     * @param angle2 the vertical size of the field of view
     */
    public void setFieldOfView(float angle, float angle2) {
        this.fieldOfViewX = angle;
        this.fieldOfViewY = angle2;
        // This is the full diagonal, for example 60 and 40 give about 72.1. isNearScreenPoint uses
        // half of it.
        viewRadius = (float) Math.sqrt(Math.pow(fieldOfViewX, 2) + Math.pow(fieldOfViewY, 2));
    }

    public void setSensorDataDeg(float[] mValues) {
        this.sensorDataDeg = mValues;
    }

    public void setSunData(SunData sunData) {
        this.sunData = sunData;
    }
}
