/*
 * Time-of-day band with one value per minute, 1440 per full band, colored by sun state and marked
 * with hour ticks and labels. fillSegments turns the day's sunrise, sunset, civil dawn and civil
 * dusk into color-change markers. drawTimeTicks draws a tick and a label at every whole hour in
 * the drawn range.
 */
package com.syrovik.sunnytrack.ui.base.timemenu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SunTimes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeSliderView extends AbstractSliderView {

    /**
     * Both formatters use UTC, so formatting hour * 3600000 ms yields that hour with no zone
     * offset.
     */
    private final SimpleDateFormat format24h = new SimpleDateFormat("H", Locale.getDefault());
    private final SimpleDateFormat formatAmPm = new SimpleDateFormat("h a", Locale.ENGLISH);
    private boolean is24Hour = true;

    public TimeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TimeZone tz = TimeZone.getTimeZone("UTC");
        format24h.setTimeZone(tz);
        formatAmPm.setTimeZone(tz);
    }

    private String formatHourLabel(int hour) {
        // Out-of-range hours wrap: hour -1 formats as 23 and hour 25 as 1, or as 11 PM and 1 AM in
        // the 12-hour form.
        return (is24Hour ? format24h : formatAmPm).format(hour * 3600000L);
    }

    ///////////////////////////////////////////////////////////////////////////
    // AbstractSliderView contract implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected int getNumberOfValuesPerFullband() {
        return 24 * 60;
    }

    @Override
    protected int getUnderflowValuesCnt() {
        // One extra hour is drawn past the left border, so a tick just off screen still draws its
        // label, which extends to the right of the line.
        return 60;
    }

    @Override
    protected void drawTimeTicks(Canvas canvas, final int xOffset, final int startValue, final int endValue) {
        for (int i = startValue; i <= endValue; i++) {
            // Adding a day first keeps the modulus non-negative for the negative minutes before
            // midnight; e.g. -60 becomes 1380, a whole hour.
            if ((i + 24 * 60) % 60 == 0) {
                int lineX = (int) (xOffset + (i - startValue) * pixelsPerValue);
                if ((i + 24*60) % (24 * 60) == 0) {
                    canvas.drawLine(lineX - 1, 0, lineX - 1, getHeight(), tickPaint);
                    canvas.drawLine(lineX, 0, lineX, getHeight(), tickPaint);
                    canvas.drawLine(lineX + 1, 0, lineX + 1, getHeight(), tickPaint);
                } else {
                    canvas.drawLine(lineX, 0, lineX, getHeight() * 0.6f, tickPaint);
                }

                String hourLabel = formatHourLabel(i / 60);
                canvas.drawText(hourLabel, lineX + tickPaint.getStrokeWidth() * 2f, getHeight() * 0.6f, labelPaint);
            }
        }
    }

    @Override
    protected int getMinuteOfDay(Calendar cal) {
        // Minute of day, in 0..1439.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    @Override
    protected void addMinutes(Calendar cal, int minutes) {
        // Calendar.add carries over into the date, so scrolling past midnight changes the day.
        cal.add(Calendar.MINUTE, minutes);
    }

    @Override
    protected int fillSegments(ArrayList<SegmentMarker> segments) {
        SunTimes dayTimes = sunData.getDayTimes();
        // Without the day's data the whole band takes the overlay color.
        if (dayTimes == null) {
            return overlayColor;
        }

        // The number of points serves as the period for the marker copies.
        int fullbandSize = dayTimes.getPoints().size();
        // Each marker's color applies from that event on: sunrise starts sun, sunset and civil
        // dawn start twilight, civil dusk starts night.
        addSegmentMarkers(segments, dayTimes.getSunrise(), sunColor, fullbandSize);
        addSegmentMarkers(segments, dayTimes.getSunset(), twilightColor, fullbandSize);
        addSegmentMarkers(segments, dayTimes.getCivilDawn(), twilightColor, fullbandSize);
        addSegmentMarkers(segments, dayTimes.getCivilDusk(), nightColor, fullbandSize);

        if (segments.isEmpty()) {
            // With no crossings, the first point's elevation picks one color for the
            // whole band: below -6 night, below -0.833 twilight, otherwise sun.
            double elevation = dayTimes.getPoints().get(0).getElevation();
            if (elevation < -6) {
                return nightColor;
            } else if (elevation < -0.833f) {
                return twilightColor;
            } else {
                return sunColor;
            }
        } else {
            return 0; // segments will be used
        }
    }

    public void setFormatTimeSetting24(boolean is24Hour) {
        this.is24Hour = is24Hour;
        // The label size follows the format; neither change triggers a redraw, so labels update on
        // the next draw.
        labelPaint.setTextSize(getResources().getDimensionPixelSize(
                is24Hour
                        ? R.dimen.bottom_slider_time_tick_text_size
                        : R.dimen.bottom_slider_time_tick_text_size_ampm));
    }

}
