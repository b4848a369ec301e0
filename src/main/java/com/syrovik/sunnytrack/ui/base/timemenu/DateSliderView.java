/*
 * Turns the generic slider into a date slider in which each value is one day of the year, not one
 * minute. It draws month ticks and labels, maps the selected time to its day of year, and moves
 * the selection in whole days. It colours the band from sunrise, sunset and civil-twilight events.
 * The calendar field is a working copy: getMinuteOfDay loads the selected instant and zone into
 * it, and drawTimeTicks starts from that date and steps it forward a day at a time.
 */
package com.syrovik.sunnytrack.ui.base.timemenu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.syrovik.sunnytrack.model.DayEvents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DateSliderView extends AbstractSliderView {
    /**
     * "LLL" is the stand-alone abbreviated month name in the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("LLL", Locale.getDefault());
    private final Calendar calendar = Calendar.getInstance();

    public DateSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getNumberOfValuesPerFullband() {
        // 366 values cover a leap year, one value per day.
        return 366;
    }

    @Override
    protected int getUnderflowValuesCnt() {
        return 30;
    }

    @Override
    protected void drawTimeTicks(Canvas canvas, int xOffset, int startMinute, int endMinute) {
        // Noon keeps the day-by-day stepping away from midnight, so shifts around midnight such as
        // daylight-saving changes do not move the date.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        // The label formatter uses the calendar's zone so the month name matches the date being
        // stepped.
        dateFormat.setTimeZone(calendar.getTimeZone());
        // Steps back to the first drawn value: half the visible days plus the 30 underflow days
        // before the selection.
        calendar.add(Calendar.DAY_OF_YEAR, -(halfVisibleValues + getUnderflowValuesCnt()));
        for (int minute = startMinute; minute <= endMinute; ++minute) {
            // Ticks are drawn only on the first of a month; every other day just advances the
            // calendar.
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                int xPos = (int)(xOffset + pixelsPerValue * (minute - startMinute));
                if (calendar.get(Calendar.DAY_OF_YEAR) == 1) {
                    canvas.drawLine(xPos - 1, 0, xPos - 1, getHeight(), tickPaint);
                    canvas.drawLine(xPos, 0, xPos, getHeight(), tickPaint);
                    canvas.drawLine(xPos + 1, 0, xPos + 1, getHeight(), tickPaint);
                } else {
                    canvas.drawLine(xPos, 0, xPos, getHeight() * 0.6f, tickPaint);
                }
                // The month label sits to the right of the tick, offset by twice the tick stroke
                // width.
                canvas.drawText(dateFormat.format(calendar.getTimeInMillis()),
                        xPos + tickPaint.getStrokeWidth() * 2,
                        getHeight() * 0.6f, labelPaint);
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    protected int getMinuteOfDay(Calendar timeSelected) {
        // The instant is copied before the zone, so the same moment is read in the selected zone.
        calendar.setTimeInMillis(timeSelected.getTimeInMillis());
        calendar.setTimeZone(timeSelected.getTimeZone());
        // Returns the day of year, from 1 to 365 or 366, as the slider position.
        return timeSelected.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    protected void addMinutes(Calendar timeSelected, int minutes) {
        // Here "minutes" counts days.
        timeSelected.add(Calendar.DAY_OF_YEAR, minutes);
    }

    @Override
    protected int fillSegments(ArrayList<SegmentMarker> markers) {
        DayEvents dayEvents = sunData.getDayEvents();
        if (dayEvents == null) {
            return overlayColor;
        }
        int dayCount = dayEvents.getDayCount();
        for (DayEvents.EventTime eventTime : dayEvents.getEvents()) {
            switch (eventTime.event) {
                case SUNRISE:
                    // Sunrise uses the day colour, sunset and civil rise use twilight, and civil
                    // set uses night; other event types add nothing.
                    addSegmentMarkers(markers, eventTime.minute, sunColor, dayCount);
                    break;
                case SUNSET:
                case CIVIL_RISE:
                    addSegmentMarkers(markers, eventTime.minute, twilightColor, dayCount);
                    break;
                case CIVIL_SET:
                    addSegmentMarkers(markers, eventTime.minute, nightColor, dayCount);
                    break;
            }
        }
        // With no markers, a polar day, twilight or night colours the whole band with one colour.
        if (markers.isEmpty() && dayEvents.getPolarState() != null) {
            switch (dayEvents.getPolarState()) {
                case ALWAYS_DAY:
                    return sunColor;
                case ALWAYS_TWILIGHT:
                    return twilightColor;
                case ALWAYS_NIGHT:
                    return nightColor;
            }
        }
        return 0;
    }
}
