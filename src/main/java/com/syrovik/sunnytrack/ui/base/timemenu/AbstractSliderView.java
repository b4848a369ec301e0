/*
 * Draws a horizontally scrolling time band whose center indicator marks the provider's current
 * time, and turns drags and flings into value changes on the provider's Calendar. onSizeChanged
 * must run before the scale fields mean anything: it sets pixelsPerValue, centerX,
 * halfVisibleValues and the indicator triangle that onDraw and the scroll code read. Touches reach
 * the view through setupTouchListener, which feeds a GestureDetector. A drag applies its pixel
 * distance at once, while a fling starts a Scroller that onDraw advances one step per frame.
 * Subclasses define the value scale, the colored segment markers and the ticks.
 */
package com.syrovik.sunnytrack.ui.base.timemenu;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SunCalcResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public abstract class AbstractSliderView extends View {

    /**
     * Width in pixels of one full band of values, read from resources in onSizeChanged; it also
     * bounds how far a fling can travel.
     */
    protected int fullBandWidth;
    /**
     * Number of values between the center and the right edge; onDraw spans this many on each side,
     * plus the underflow values on the left.
     */
    protected int halfVisibleValues;

    protected int centerX;
    /**
     * fullBandWidth divided by getNumberOfValuesPerFullband; e.g. a 2880 px band over 1440 values
     * gives 2 px per value.
     */
    protected float pixelsPerValue;

    // painters
    protected final Paint tickPaint;
    protected final Paint labelPaint;

    protected final Paint fillPaint;

    // slider indicator painter
    protected final Paint pathPaint;
    protected final Path indicatorPath;

    /**
     * While null, onDraw fills the band with overlayColor instead of asking fillSegments for
     * markers.
     */
    protected SunCalcResult sunData = null;

    protected final int sunColor = ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme());
    protected final int twilightColor = ResourcesCompat.getColor(getResources(), R.color.twilight, getContext().getTheme());
    protected final int nightColor = ResourcesCompat.getColor(getResources(), R.color.night, getContext().getTheme());
    protected final int overlayColor = ResourcesCompat.getColor(getResources(), R.color.black_overlay, getContext().getTheme());

    /**
     * Scroller X seen at the previous frame, so each frame applies only the change since then;
     * reset to 0 because every fling starts from X 0.
     */
    private int lastScrollX;
    /**
     * Fraction of a value left over from earlier scroll steps, carried so that slow drags of less
     * than one value per event still add up.
     */
    private float scrollRemainder = 0;
    private final ArrayList<SegmentMarker> segments = new ArrayList<>();
    private final Scroller scroller = new Scroller(getContext());
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling stops it and consumes the down event.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                return true;
            }
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollX = 0;
            // The velocity is negated to match onScroll's distanceX sign, which is positive when
            // the finger moves left, and its size is capped at twice the view width per second; X
            // may travel at most one band either way and Y stays fixed.
            scroller.fling(
                    lastScrollX, getScrollY(),
                    (int) -(Math.min(Math.abs(velocityX), 2 * getWidth()) * Math.signum(velocityX)), 0,
                    -fullBandWidth, fullBandWidth,
                    getScrollY(), getScrollY());
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            applyScrollDelta(distanceX);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // clickListener is assigned in setupTouchListener, so taps reach it only after that
            // call.
            clickListener.onClick(null);
            return true;
        }
    });

    protected TimeProvider timeProvider;
    protected View.OnClickListener clickListener;

    public AbstractSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();

        // painters initialization
        tickPaint = new Paint();
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.bottom_slider_time_tick_line_width));

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.bottom_slider_time_tick_text_size));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        pathPaint = new Paint();
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStyle(Paint.Style.FILL);
        indicatorPath = new Path();
    }

    public void refresh() {
        invalidate();
    }

    public void setupTouchListener(View touchView, final View.OnClickListener listener) {
        // Every event is forwarded to the detector and consumed, and an ACTION_UP also calls
        // performClick on the touched view.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });
        this.clickListener = listener;
    }

    /**
     * @param segments list of segment markers to be filled.
     * @return color filling the band when no segment markers were added.
     */
    protected abstract int fillSegments(ArrayList<SegmentMarker> segments);

    /**
     * Adds a segment marker at the given position and its copies one period before and after.
     */
    protected void addSegmentMarkers(ArrayList<SegmentMarker> segments, Integer pos, int color, int period) {
        // A null position adds no markers at all.
        if (pos == null) {
            return;
        }

        // The copies one period away let a band that shows part of the previous or next period
        // still find its crossings there.
        segments.add(new SegmentMarker(pos, color));
        segments.add(new SegmentMarker(pos + period, color));
        segments.add(new SegmentMarker(pos - period, color));
    }

    private void drawSegment(Canvas canvas, float startX, float endX, int color) {
        fillPaint.setColor(color);
        // Two markers at the same position would give an empty rect, so it is widened to one value
        // plus a pixel, centered on that point.
        if (startX == endX) {
            startX -= pixelsPerValue / 2;
            endX += pixelsPerValue / 2 + 1;
        }
        canvas.drawRect(startX, 0, endX, canvas.getHeight(), fillPaint);
    }

    private void applyScrollDelta(float distanceX) {
        TimeProvider provider = timeProvider;
        if (provider == null) {
            return;
        }

        // whole values move the time, the fraction is carried over to the next step
        float values = distanceX / pixelsPerValue + scrollRemainder;
        int wholeValues = (int) values;
        scrollRemainder = values - wholeValues;
        // The Calendar is changed under the provider's lock, and listeners are notified only after
        // the lock is released.
        synchronized (provider.getLock()) {
            addMinutes(timeProvider.getCalendar(), wholeValues);
        }
        timeProvider.notifyTimeChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    protected abstract int getNumberOfValuesPerFullband();
    protected abstract int getUnderflowValuesCnt();
    protected abstract void drawTimeTicks(Canvas canvas, final int xOffset, final int startValue, final int endValue);
    protected abstract int getMinuteOfDay(Calendar cal);
    protected abstract void addMinutes(Calendar cal, int minutes);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a provider there is no current time, so only the overlay is drawn.
        if (timeProvider == null) {
            canvas.drawColor(overlayColor);
            return;
        }

        // While a fling runs, each frame moves the time by the scroller's progress and requests
        // another frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            int curX = scroller.getCurrX();
            float dx = curX - lastScrollX;
            lastScrollX = curX;
            applyScrollDelta(dx);
            invalidate();
        }

        final int curMinutesOfDay;
        synchronized (timeProvider.getLock()) {
            curMinutesOfDay = getMinuteOfDay(timeProvider.getCalendar());
        }

        final int underflowValues = getUnderflowValuesCnt(); // extra values drawn beyond the left visible border
        // x is the pixel of leftGridTime, the first value drawn; e.g. with centerX 540, 2 px per
        // value, 270 half-visible and 60 underflow values, x is 540 - 330 * 2 = -120, left of the
        // view.
        int x = (int) (centerX - (halfVisibleValues + underflowValues) * pixelsPerValue);

        // leftGridTime may be negative and rightGridTime may pass the end of the band; the marker
        // copies one period away cover those stretches.
        int leftGridTime = curMinutesOfDay - (halfVisibleValues + underflowValues);
        int rightGridTime = curMinutesOfDay + halfVisibleValues;

        if (sunData != null) {
            segments.clear();
            int segmentColor = fillSegments(segments);
            // Sorting by position makes each segment run from one crossing to the next.
            Collections.sort(segments);

            final float startLeft = x;
            float curX = startLeft;
            for (int i = 0; i < segments.size(); i++) {
                SegmentMarker marker = segments.get(i);
                // Each marker's color fills from that marker up to the next one.
                float endX = startLeft + pixelsPerValue * (marker.position - leftGridTime);
                if (i < 1) {
                    // The stretch before the first marker takes the last marker's color, the state
                    // the band carries over from the previous period.
                    if (marker.position != leftGridTime) {
                        drawSegment(canvas, startLeft, endX, segments.get(segments.size() - 1).color);
                    }
                } else {
                    drawSegment(canvas, curX, endX, segmentColor);
                }

                segmentColor = marker.color;
                curX = endX;
            }

            // After the last marker its color runs to the right edge; with no markers, the color
            // fillSegments returned fills everything from startLeft.
            drawSegment(canvas, curX, getWidth(), segmentColor);
        } else {
            canvas.drawColor(overlayColor);
        }

        drawTimeTicks(canvas, x, leftGridTime, rightGridTime);

        // The indicator is drawn last so it stays above the segments and ticks.
        canvas.drawPath(indicatorPath, pathPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // UI values precalculation
        fullBandWidth = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_slider_full_band_width);
        centerX = w / 2;
        pixelsPerValue = (float) fullBandWidth / getNumberOfValuesPerFullband();

        indicatorPath.reset();

        // The triangle has height f and half base limax, which works out equal to f; e.g. h 100
        // gives f 36, apex at y 65 and base from centerX - 36 to centerX + 36 at y 101, one pixel
        // below the bottom.
        float f = h * 0.35f + 1;
        float limax = (float) Math.sqrt(2. * Math.pow(f, 2.) / 2.);
        indicatorPath.moveTo(centerX, h + 1 - f);
        indicatorPath.lineTo(centerX + limax, h + 1);
        indicatorPath.lineTo(centerX - limax, h + 1);
        indicatorPath.lineTo(centerX, h + 1 - f);

        // Half the width in values, truncated; e.g. 1080 px at 2 px per value gives 270.
        halfVisibleValues = (int) (getWidth() / 2f / pixelsPerValue);
    }

    public void setSunData(SunCalcResult result) {
        this.sunData = result;
        invalidate();
    }

    public void setTimeProviderAndListener(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    /**
     * Marks the position where a color begins; compareTo sorts markers ascending by position.
     */
    protected static class SegmentMarker implements Comparable<SegmentMarker> {
        protected int position;
        protected int color;

        SegmentMarker(int position, int color) {
            this.position = position;
            this.color = color;
        }

        @Override
        public int compareTo(SegmentMarker other) {
            return position - other.position;
        }
    }

    /**
     * Owns the Calendar the slider shows: reads and writes go through getLock, and
     * notifyTimeChanged follows each scroll step.
     */
    public interface TimeProvider {
        Calendar getCalendar();
        void notifyTimeChanged();
        Object getLock();
    }

}
