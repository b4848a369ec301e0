package com.syrovik.sunnytrack.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.model.SunTimes;

import java.util.List;

/**
 * Sun overlay is a circle with compass directions marked on it, sun paths (today, June 21 and December 21),
 * today's sunrise/sunset azimuth lines and the sun current position. The north label is drawn in red.
 * The circle can be rotated, and a tilt angle squeezes it vertically.
 */
public class MapSunCircleOverlayView extends View {
    /* The paints etc. */
    private final Paint circlePaint, linesPaint, sunPathPaint, sunPosPaint, sunrisePaint, sunsetPaint,
                        sunPathJun21Paint, sunPathDec21Paint, centerDotPaint, textPaint, sunMarkerPaint,
                        northCirclePaint, bitmapPaint;
    /**
     * maxTextSize is the upper bound of the fitTextSize search and the starting text size.
     */
    private final float   centerRadius, maxTextSize;
    /**
     * radius stays 0 until onSizeChanged sees a non-zero size, and onDraw draws nothing while it
     * is 0.
     */
    private       int     radius, darkTextColor;
    /**
     * rotationDeg is added to every angle in polarToPoint, and tiltDeg scales the canvas in
     * onDraw. Their setters do not invalidate, so a change shows at the next redraw.
     */
    private       float   rotationDeg = 0.0f, tiltDeg = 0.0f; // Angles of a circle rotation and tilt.

    /** This rectangle is passed to reduce the number of new instances created during drawing.
     *  It is set in {@link Paint#getTextBounds} to dimensions of a drawn text item. */
    private final Rect                             textBounds = new Rect();
    /**
     * Rebuilt in onSizeChanged at 6 times the current-position line width.
     */
    private       Bitmap                           sunBitmap;
    /**
     * Reused by every drawSunPath call and reset at the start of each one.
     */
    private final Path                             sunPath;
    /**
     * Guards sunData between setSunDataAndRefresh and the clone taken in onDraw.
     */
    private final Object                           dataLock = new Object();
    private       com.syrovik.sunnytrack.model.SunCalcResult     sunData;
    /**
     * Scratch point that each drawing helper overwrites, so it holds a value only until the next
     * helper call.
     */
    private       PointF                           currentPoint;
    private       boolean                          drawElevationInfoText, drawAzimuthInfoText;


    public MapSunCircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        centerRadius = res.getDimensionPixelSize(R.dimen.sicv_circleSmallCenterRadius);
        maxTextSize = res.getDimensionPixelSize(R.dimen.sicv_textAzimuthDegsMaxSize);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(ResourcesCompat.getColor(res, R.color.black_overlay, getContext().getTheme()));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_circleWidth));

        linesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linesPaint.setColor(ResourcesCompat.getColor(res, R.color.black_overlay, getContext().getTheme()));
        linesPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_linesCrossWidth));

        sunPosPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPosPaint.setColor(ResourcesCompat.getColor(res, R.color.sun, getContext().getTheme()));
        sunPosPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_lineSunPosCrrWidth));

        // 10 px dash and 10 px gap, shared by the sunrise and sunset paints.
        DashPathEffect vSunrisePathEffect = new DashPathEffect(new float[]{10, 10}, 0);
        sunrisePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunrisePaint.setColor(ResourcesCompat.getColor(res, R.color.sunrise, getContext().getTheme()));
        sunrisePaint.setStyle(Paint.Style.STROKE);
        sunrisePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_lineSunPosRiseWidth));
        sunrisePaint.setPathEffect(vSunrisePathEffect);

        sunsetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunsetPaint.setColor(ResourcesCompat.getColor(res, R.color.sunset, getContext().getTheme()));
        sunsetPaint.setStyle(Paint.Style.STROKE);
        sunsetPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_lineSunPosSetWidth));
        sunsetPaint.setPathEffect(vSunrisePathEffect);

        sunPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPathPaint.setColor(ResourcesCompat.getColor(res, R.color.sun, getContext().getTheme()));
        sunPathPaint.setStyle(Paint.Style.STROKE);
        sunPathPaint.setStrokeCap(Paint.Cap.ROUND);
        sunPathPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_pathSunWidth));

        sunPathJun21Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPathJun21Paint.setColor(ResourcesCompat.getColor(res, R.color.black_overlay, getContext().getTheme()));
        sunPathJun21Paint.setStyle(Paint.Style.STROKE);
        sunPathJun21Paint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_pathSunJun21Width));

        sunPathDec21Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPathDec21Paint.setColor(ResourcesCompat.getColor(res, R.color.black_overlay, getContext().getTheme()));
        sunPathDec21Paint.setStyle(Paint.Style.STROKE);
        sunPathDec21Paint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sicv_pathSunDec21Width));

        centerDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerDotPaint.setColor(Color.argb(150, 0, 0, 0));
        centerDotPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.unicaone_regular));
        textPaint.setTextSize(maxTextSize);

        sunMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunMarkerPaint.setColor(ResourcesCompat.getColor(res, R.color.sun, getContext().getTheme()));
        sunMarkerPaint.setStyle(Paint.Style.FILL);

        northCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northCirclePaint.setColor(0x55FFFFFF);
        northCirclePaint.setStyle(Paint.Style.STROKE);
        // The ring width depends on radius, which is still 0 here, so onSizeChanged sets the width
        // again.
        updateCircleStroke();

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        darkTextColor = res.getColor(R.color.dark_text);

        sunPath = new Path();
    }
    
    //// Private methods
    
    private String getCompassLabel(int pAngle) {
        String  s;
        // Exact multiples of 90 get a letter, and 360 also maps to north. Any other angle shows
        // its number, e.g. 30 becomes "30".
        switch (pAngle) {
            case 0: case 360: s = getResources().getString(R.string.compa_north_letter); break;
            case 90:          s = getResources().getString(R.string.compa_east_letter); break;
            case 180:         s = getResources().getString(R.string.compa_south_letter); break;
            case 270:         s = getResources().getString(R.string.compa_west_letter); break;
            default:          s = "" + pAngle;
        }
        return s;
    }

    /**
     * Draw the sun path of one day given as 1440 points (one per minute). Drawing starts at the sunrise
     * index (or at index 0 if there is none) and stops at the sunset index, if there is one.
     * Points below the horizon are skipped.
     * @param pCanvas This is used for drawing.
     * @param pSourceData A group containing a {@link List} of Sun points of the same time interval.
     * @param pPaint Drawing tools for this path.
     */
    private void drawSunPath(final Canvas pCanvas, final com.syrovik.sunnytrack.model.SunTimes pSourceData, final Paint pPaint) {
        // Indexes are minutes of the day. Any other size throws, which aborts the whole onDraw.
        if (pSourceData.getPoints().size() != 1440) {
            throw new IllegalArgumentException("drawSunPath needs a list of 1440 points, but its size is " +
                                               pSourceData.getPoints().size());
        }
        sunPath.reset();
        Integer vIndRise = pSourceData.getSunrise();
        // Starting at sunrise keeps the path in one piece when daylight wraps past index 1439 to
        // 0. With no sunrise, drawing starts at index 0.
        int vFirstIndex = vIndRise == null ? 0 : vIndRise.intValue();
        // 1441 steps revisit the start index after one wrap. For example, starting at 400 covers
        // 400..1439, then 0..400.
        for (int i = vFirstIndex; i < vFirstIndex + 1441; i++) {    // Go over all time indexes on a 1-day interval.
            List<Coordinate>vPoints = pSourceData.getPoints();
            int vInd = i % 1440;
            currentPoint = sunPointToScreen(vPoints.get(vInd));
            // Points below the horizon are skipped, and the next visible point is joined to the
            // last one by a straight line.
            if (currentPoint != null) {
                if (sunPath.isEmpty())
                    sunPath.moveTo(currentPoint.x, currentPoint.y);
                else
                    sunPath.lineTo(currentPoint.x, currentPoint.y);
            }
            // Stops right after the sunset point is added. Without a set index, the full day is
            // traversed.
            if (pSourceData.getSunset()         != null
                &&
                pSourceData.getSunset().intValue() == vInd)        break;
        }
        pCanvas.drawPath(sunPath, pPaint);
    }

    /**
     * Draw a line from circle center (the zenith of a viewer) to the screen point
     * which matches (azimuthDeg, elevationDeg) point of the sun or other sky object horizon coordinate system.
     * It is applicable to sunrise/sunset lines and object's current position.
     * @param pCanvas As in {@link View#draw}.
     * @param azimuthDeg Sun azimuth in degrees.
     * @param elevationDeg Sun elevation in degrees.
     * @param pPaint Drawing tools
     * @return Screen point which was drawn; null if the point is below the horizon
     */
    private PointF drawPointLine(final Canvas pCanvas, final float azimuthDeg, final float elevationDeg,
                             final Paint pPaint) {
        currentPoint = horizonToScreenPoint(azimuthDeg, elevationDeg);
        if (currentPoint != null)   pCanvas.drawLine(getWidth()/2f, getHeight()/2f, currentPoint.x, currentPoint.y, pPaint);
        return currentPoint;
    }

    private PointF drawSunPointLine(final Canvas pCanvas, final com.syrovik.sunnytrack.model.Coordinate pSunPoint,
                               final Paint pPaint) {
        return drawPointLine(pCanvas,
                         (float)pSunPoint.getAzimuth(),
                         (float)pSunPoint.getElevation(),
                         pPaint);
    }

    /**
     * Get a screen point for a degrees (i.e., large) label digits. The point is a one to be used
     * as a text center.
     * @param azimuthDeg Azimuth of the label in degrees.
     * @return Center point of the label.
     */
    private PointF getLabelPoint(final float azimuthDeg) {
        // 1.08 × radius is the middle of the ring band, which spans radius to 1.16 × radius.
        return polarToPoint(radius * 1.08f, azimuthDeg);
    }

    private PointF polarToPoint(final float polarRadius, final float angleDeg) {
        // Subtracting 90° puts azimuth 0 at the top, and angles grow clockwise because screen y
        // points down. With no rotation, 90° gives cos 0 = 1, which is to the right (east).
        return new PointF(getWidth()  / 2f + polarRadius * (float)Math.cos(Math.toRadians(((angleDeg + rotationDeg) % 360.0f) - 90)),
                          getHeight() / 2f + polarRadius * (float)Math.sin(Math.toRadians(((angleDeg + rotationDeg) % 360.0f) - 90)));
    }

    /**
     * Get a radius in a polar coordinate system: the circle center is its origin, elevation angle
     * 90 degs is zero radius, -0.833 degs is the circle radius. It should be used with {@link #polarToPoint} to
     * get a point on canvas with the rotation and the center placed correctly.
     * @param elevationDeg Elevation angle from the horizon in degrees.
     * @return Radius in the polar coordinate system.
     */
    private float elevationToRadius(final float elevationDeg) { return radius * (90.0f - elevationDeg) / 90.833f; }

    /**
     * Translate a horizon coordinates of a sky point into a screen point.
     * @param azimuthDeg in degrees
     * @param elevationDeg in degrees
     * @return Canvas (= circle drawing view) screen point <em>with</em> rotation and translation applied;
     *         null if sun elevation is below horizon (refraction-adjusted elevation -0.833)
     */
    private PointF horizonToScreenPoint(final float azimuthDeg, final float elevationDeg) {
        PointF  vPoint = null;
        // Matches the denominator in elevationToRadius: elevation 90 maps to radius 0, -0.833 maps
        // to the full radius, and 0 maps to about 0.991 × radius.
        if (elevationDeg >= -0.833f) {
            float vR = elevationToRadius(elevationDeg);
            vPoint = polarToPoint(vR, azimuthDeg);
        }
        return vPoint;
    }

    /**
     * Convert spherical horizon coordinates of a sun position into an on-screen point.
     * @param pPoint Sun position (azimuth and elevation).
     * @return Screen point; null if the sun is below the horizon.
     */
    private PointF sunPointToScreen(final com.syrovik.sunnytrack.model.Coordinate pPoint) {
        return horizonToScreenPoint((float)pPoint.getAzimuth(), (float)pPoint.getElevation());
    }

    private void updateCircleStroke() {
        if (northCirclePaint != null && radius > 0) {
            // The width is 0.16 × radius, so the ring drawn at 1.08 × radius covers radius to 1.16
            // × radius. For example, radius 400 gives 64 px.
            northCirclePaint.setStrokeWidth(2 * radius * (1.08f - 1.0f));
        }
    }

    private void fitTextSize(final float maxWidth) { // The fit size is the largest one at which a 3-digit number with a degrees sign is narrower than maxWidth.
        Paint   vPaint = new Paint();
        // Binary search from 2 up to maxTextSize, stopping when the range is within 0.5. vL is
        // kept because it is the last size known to fit; if no size fits, the result is 2.
        if (maxWidth <= 0) return;

        float vL = 2.0f;
        float vH = maxTextSize;
        vPaint.set(textPaint);
        while (vH - vL > 0.5f) {
            float vMid = (vL + vH) / 2;
            vPaint.setTextSize(vMid);
            if (vPaint.measureText("333"+"°") >= maxWidth)
                vH = vMid;
            else
                vL = vMid;
        }
        textPaint.setTextSize(vL);
    }

    /**
     * Draw centered text at ({@code  centerX}; {@code centerY}) position. Limitations:
     * it does not work properly with multiple-line texts.
     * @param canvas Canvas
     * @param paint Paint
     * @param text Text
     * @param centerX X
     * @param centerY Y
     */
    public void drawCenteredText(Canvas canvas, Paint paint, String text, float centerX, float centerY) {
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // Text bounds are measured from the baseline. Subtracting their exact center places the
        // middle of the glyphs, not the baseline, at the given point.
        canvas.drawText(text, centerX - textBounds.exactCenterX(), centerY - textBounds.exactCenterY(), paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (sunBitmap != null)  sunBitmap.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A reattach at the same size gets no onSizeChanged, so the sun bitmap recycled on detach
        // is rebuilt here.
        if (sunBitmap != null && sunBitmap.isRecycled())  onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    //// Parent View behavior

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a size is known and data has been set.
        if (radius <= 0 || sunData == null) {
            return;
        }

        com.syrovik.sunnytrack.model.SunCalcResult   vDataClone;
        synchronized (dataLock) {   // Draw a copy, not the shared object.
            // The clone is taken under the lock, so all drawing below runs without holding it.
            vDataClone = (com.syrovik.sunnytrack.model.SunCalcResult)sunData.clone();
        }

        // Transform the drawing space by the tilt angle.

        if (tiltDeg != 0.0f) {
            // The scale is centered, so the circle stays in the middle. For example, tilt 60 keeps
            // 1/3 of the height, and tilt 90 flattens the circle to a line.
            float   vPercTilt = 1.0f - tiltDeg/90.0f;
            canvas.scale(1.0f, vPercTilt, getWidth() / 2f, getHeight() / 2f);
        }

        // Draw a wide semi-transparent ring under the direction labels.

        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 1.08f, northCirclePaint);

        // Draw the compass directions: lines and signs. Degrees range on the circle: 0 .. 360.

        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.compass_north_red));
        // Ticks every 5° reach a quarter into the ring (1.02 × radius), ticks every 10° reach half
        // (1.04 × radius), and labels appear every 30°.
        for (int i = 0; i < 360; i += 5) {  // Degrees range on the circle: 0..360.
            currentPoint = polarToPoint(radius, i);
            PointF  vEnd = polarToPoint(radius * (1.0f + (1.08f - 1.0f)/(i % 10 == 0 ? 2 : 4)), i);  // Longer at 10° increment.
            canvas.drawLine(currentPoint.x, currentPoint.y, vEnd.x, vEnd.y, linesPaint);

            if (i % 30 == 0) {
                currentPoint = getLabelPoint(i);

                textPaint.setFakeBoldText(i % 90 == 0);  // North, South, West, East are drawn bolder.
                // Rotating around the label point turns the text to follow the circle. The
                // rotation is undone right after drawing, because the canvas keeps it for
                // everything drawn later.
                canvas.rotate(i + rotationDeg, currentPoint.x, currentPoint.y);
                String vDir = getCompassLabel(i);
                drawCenteredText(canvas, textPaint, vDir, currentPoint.x, currentPoint.y);
                canvas.rotate(-(i + rotationDeg), currentPoint.x, currentPoint.y);
            }
            // Only the 0° label is drawn in north red, and all later labels are black.
            if (i == 0) {
                textPaint.setColor(Color.BLACK);
            }
        }

        // Draw the plain circle.

        canvas.drawCircle(getWidth()/2f, getHeight()/2f, radius, circlePaint);

        // Draw the sun paths of June 21 and December 21.

        drawSunPath(canvas, vDataClone.getJune21Times(), sunPathJun21Paint);
        drawSunPath(canvas, vDataClone.getDecember21Times(), sunPathDec21Paint);

        // Draw today's sunrise and sunset lines and the Sun path.

        com.syrovik.sunnytrack.model.SunTimes vDayTimes = vDataClone.getDayTimes();
        if (vDayTimes.getSunrise() != null)   // Sunrise and sunset may not exist, hence possible null values.
            drawSunPointLine(canvas, vDayTimes.getPoints().get(vDayTimes.getSunrise()), sunrisePaint);
        if (vDayTimes.getSunset() != null)  drawSunPointLine(canvas, vDayTimes.getPoints().get(vDayTimes.getSunset()), sunsetPaint);
        drawSunPath(canvas, vDayTimes, sunPathPaint);

        // Draw the Sun current position.

        com.syrovik.sunnytrack.model.Coordinate vCrp = vDataClone.getSunPosition();
        // Uses the same horizon threshold as horizonToScreenPoint.
        if (vCrp.getElevation() >= -0.833f) {
            currentPoint = drawSunPointLine(canvas, vCrp, sunPosPaint);
            if (currentPoint != null) {    // Draw sun bitmap at the sun current position.
                // sunBitmap exists here because radius > 0 implies onSizeChanged has run.
                canvas.drawBitmap(sunBitmap, currentPoint.x - sunBitmap.getWidth() / 2f,
                        currentPoint.y - sunBitmap.getHeight() / 2f,
                        bitmapPaint);
                // Offset is 1.25 × text size plus half the bitmap width. At 45° elevation or
                // below, the sun is near the rim, so the marker moves inward instead of outward.
                float   vSpanPush = textPaint.getTextSize() * 1.25f + (float) sunBitmap.getWidth() / 2;
                if (vCrp.getElevation() <= 45.0f) vSpanPush = -vSpanPush;

                // Draw elevation and azimuth degrees markers (text is dark bold on sun-colored circle).

                if (drawElevationInfoText) {
                    currentPoint = polarToPoint(elevationToRadius((float) vCrp.getElevation()) + vSpanPush, (float) vCrp.getAzimuth());
                    canvas.drawCircle(currentPoint.x, currentPoint.y, textPaint.getTextSize(), sunMarkerPaint);
                    textPaint.setColor(darkTextColor);
                    textPaint.setFakeBoldText(true);
                    // The (int) cast truncates toward zero, e.g. 12.9 becomes "12°".
                    String vVal = (int) vCrp.getElevation() + "°";
                    drawCenteredText(canvas, textPaint, vVal, currentPoint.x, currentPoint.y);
                }
                if (drawAzimuthInfoText) {
                    // The azimuth marker sits in the label ring, at the same radius as the compass
                    // labels.
                    currentPoint = getLabelPoint((float) vCrp.getAzimuth());
                    canvas.drawCircle(currentPoint.x, currentPoint.y, textPaint.getTextSize(), sunMarkerPaint);
                    textPaint.setColor(darkTextColor);
                    textPaint.setFakeBoldText(true);
                    String vVal = (int) vCrp.getAzimuth() + "°";
                    drawCenteredText(canvas, textPaint, vVal, currentPoint.x, currentPoint.y);
                }
            }
        }

        // Draw the dark central dot.

        canvas.drawCircle(getWidth()/2f, getHeight()/2f, centerRadius, centerDotPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        if (w != 0 && h != 0) {
            // 0.4 of the shorter side keeps the outer ring edge (1.16 × 0.4 = 0.464) inside the
            // view. For example, 1000×800 gives radius 320.
            radius = (int) (Math.min(w, h) * 0.4);
            updateCircleStroke();

            // The stroke width is truncated first, then multiplied by 6.
            int vSunBitmapWidth = 6 * (int) sunPosPaint.getStrokeWidth();
            Bitmap fullSizeSunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun);  // the bitmap should be memory cleaned on exit.
            sunBitmap = Bitmap.createScaledBitmap(fullSizeSunBitmap, vSunBitmapWidth, vSunBitmapWidth, false);

            // A "333°" label must fit in 75% of the ring width, so labels stay inside the band.
            fitTextSize(0.75f * northCirclePaint.getStrokeWidth());
        }
    }

    /**
     * These flags are read during the next draw and do not trigger one.
     */
    public void setDrawCurrentAzimuthInfoText(boolean draw) {
        drawAzimuthInfoText = draw;
    }
    public void setDrawCurrentElevationInfoText(boolean pDraw) {
        drawElevationInfoText = pDraw;
    }

    /**
     * Set the drawing space rotation angle (the compass rotation angle).
     * @param angleDeg The rotation angle in degrees.
     */
    public void setRotationDeg(float angleDeg) {
        rotationDeg = angleDeg;
    }

    /**
     * Only the reference is stored; onDraw works from a clone taken under the same lock.
     */
    public void setSunDataAndRefresh(final com.syrovik.sunnytrack.model.SunCalcResult pSunCalcResult) {
        synchronized (dataLock) {   // onDraw() reads the data under the same lock.
            sunData = pSunCalcResult;
        }
        invalidate();   // Redraw.
    }

    /**
     * Set the drawing space tilt angle. The circle is squeezed vertically by (1 - angleDeg / 90).
     * @param angleDeg The tilt angle in degrees.
     */
    public void setTiltDeg(float angleDeg) {
        // Does not redraw. Values from 0 to 90 squeeze the circle from full height down to a flat
        // line.
        tiltDeg = angleDeg;
    }
}
