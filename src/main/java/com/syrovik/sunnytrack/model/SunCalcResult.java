/*
 * Holds one sun calculation: a sun position, times for the chosen day and for June 21 and December
 * 21, the day's events, the parameters used, and two flags telling whether the day part and the
 * June/December part were refreshed. CalcParams records the input location, date, time and time
 * zone. Its comparisons tell whether date-bound or time-bound results must be computed again.
 * Setters replace parts of an existing result in place.
 */
package com.syrovik.sunnytrack.model;

import java.util.Calendar;
import java.util.TimeZone;

public class SunCalcResult implements Cloneable {

    private Coordinate sunPosition;
    private SunTimes dayTimes;
    private SunTimes december21Times;
    private SunTimes june21Times;
    private DayEvents dayEvents;
    private CalcParams params;
    /**
     * Plain flags set by the constructor or setters; nothing in this class derives them.
     */
    private boolean dayUpdated, junDecUpdated;

    public SunCalcResult() {}

    public SunCalcResult(Coordinate sunPosition, SunTimes dayTimes, DayEvents dayEvents, SunTimes june21Times, SunTimes december21Times, CalcParams params, boolean dayUpdated, boolean junDecUpdated) {
        this.sunPosition = sunPosition;
        this.dayTimes = dayTimes;
        this.june21Times = june21Times;
        this.december21Times = december21Times;
        this.dayEvents = dayEvents;
        this.params = params;
        this.dayUpdated = dayUpdated;
        this.junDecUpdated = junDecUpdated;
    }

    public CalcParams getParams() {
        return params;
    }

    public SunTimes getDayTimes() {
        return dayTimes;
    }

    public SunTimes getDecember21Times() {
        return december21Times;
    }

    public SunTimes getJune21Times() {
        return june21Times;
    }

    public Coordinate getSunPosition() {
        return sunPosition;
    }

    public DayEvents getDayEvents() {
        return dayEvents;
    }

    /**
     * Shallow copy: both branches give a result that shares the Coordinate, SunTimes, DayEvents
     * and CalcParams objects with this one. Mutating one of them through either result is seen by
     * both, while replacing a part through a setter affects only one.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new SunCalcResult(sunPosition, dayTimes, dayEvents, june21Times, december21Times, params, dayUpdated, junDecUpdated);
        }
    }

    public boolean isJunDecUpdated() {
        return junDecUpdated;
    }

    public boolean isDayUpdated() {
        return dayUpdated;
    }

    public void setJunDecUpdated(boolean junDecUpdated) {
        this.junDecUpdated = junDecUpdated;
    }

    public void setDayUpdated(boolean dayUpdated) {
        this.dayUpdated = dayUpdated;
    }

    public void setParams(CalcParams params) {
        this.params = params;
    }

    public void setDayTimes(SunTimes dayTimes) {
        this.dayTimes = dayTimes;
    }

    public void setDecember21Times(SunTimes december21Times) {
        this.december21Times = december21Times;
    }

    public void setJune21Times(SunTimes june21Times) {
        this.june21Times = june21Times;
    }

    public void setSunPosition(Coordinate sunPosition) {
        this.sunPosition = sunPosition;
    }

    public void setDayEvents(DayEvents dayEvents) {
        this.dayEvents = dayEvents;
    }

    public static class CalcParams implements Cloneable {

        public final double latitude, longitude;
        /**
         * month follows Calendar numbering, so January is 0 when built from a Calendar.
         */
        public final int year, month, day, hour, minute;
        public final TimeZone timeZone;
        public final boolean needsYearEvents;

        public CalcParams(double latitude, double longitude, int year, int month, int day, int hour, int minute, TimeZone timeZone, boolean needsYearEvents) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.timeZone = timeZone;
            this.needsYearEvents = needsYearEvents;
        }

        /**
         * Fields are read in the calendar's own time zone, which is also kept.
         */
        public CalcParams(double latitude, double longitude, Calendar calendar, boolean needsYearEvents) {
            this(latitude, longitude,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.getTimeZone(),
                    needsYearEvents);
        }

        /**
         * Matches when both latitude and longitude differ by less than 0.1. For example, 51.00 and
         * 51.09 match, but 51.00 and 51.20 do not.
         */
        public boolean isSameLocation(CalcParams other) {
            return (Math.abs(other.latitude - this.latitude) < 0.1 && Math.abs(other.longitude - this.longitude) < 0.1);
        }

        /**
         * True when the location moves by 0.1 or more on either axis, or when year, month, day or
         * time zone differ. The time of day is ignored, so 10:00 and 18:00 on the same day at the
         * same place give false.
         */
        public boolean differsByDate(CalcParams other) {
            return !isSameLocation(other) || this.year != other.year || this.month != other.month || this.day != other.day || !this.timeZone.equals(other.timeZone);
        }

        /**
         * Compares only hour, minute and time zone, so 10:30 on two different days, or at two
         * places, gives false.
         */
        public boolean differsByTime(CalcParams other) {
            return this.hour != other.hour || this.minute != other.minute || !this.timeZone.equals(other.timeZone);
        }
    }
}
