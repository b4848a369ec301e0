package com.syrovik.sunnytrack.model;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Bundles one calculation's results with the parameters that produced them.
 */
public class SunCalcResult implements Cloneable {

    private Coordinate location;
    private SunTimes dawnTimes;
    private SunTimes noonTimes;
    private SunTimes duskTimes;
    private DayEvents dayEvents;
    private CalcParams params;
    private boolean hasDayEvents, hasNightEvents;

    public SunCalcResult() {}

    public SunCalcResult(Coordinate location, SunTimes dawnTimes, DayEvents dayEvents, SunTimes duskTimes, SunTimes noonTimes, CalcParams params, boolean hasDayEvents, boolean hasNightEvents) {
        this.location = location;
        this.dawnTimes = dawnTimes;
        this.duskTimes = duskTimes;
        this.noonTimes = noonTimes;
        this.dayEvents = dayEvents;
        this.params = params;
        this.hasDayEvents = hasDayEvents;
        this.hasNightEvents = hasNightEvents;
    }

    public CalcParams getParams() {
        return params;
    }

    public SunTimes getDawnTimes() {
        return dawnTimes;
    }

    public SunTimes getNoonTimes() {
        return noonTimes;
    }

    public SunTimes getDuskTimes() {
        return duskTimes;
    }

    public Coordinate getLocation() {
        return location;
    }

    public DayEvents getDayEvents() {
        return dayEvents;
    }

    /**
     * super.clone() gives a shallow copy. The copy shares the same Coordinate, SunTimes, DayEvents
     * and CalcParams objects, so a change to one of those shows in both.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new SunCalcResult(location, dawnTimes, dayEvents, duskTimes, noonTimes, params, hasDayEvents, hasNightEvents);
        }
    }

    public boolean hasNightEvents() {
        return hasNightEvents;
    }

    public boolean hasDayEvents() {
        return hasDayEvents;
    }

    public void setHasNightEvents(boolean hasNightEvents) {
        this.hasNightEvents = hasNightEvents;
    }

    public void setHasDayEvents(boolean hasDayEvents) {
        this.hasDayEvents = hasDayEvents;
    }

    public void setParams(CalcParams params) {
        this.params = params;
    }

    public void setDawnTimes(SunTimes dawnTimes) {
        this.dawnTimes = dawnTimes;
    }

    public void setNoonTimes(SunTimes noonTimes) {
        this.noonTimes = noonTimes;
    }

    public void setDuskTimes(SunTimes duskTimes) {
        this.duskTimes = duskTimes;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public void setDayEvents(DayEvents dayEvents) {
        this.dayEvents = dayEvents;
    }

    /**
     * All fields are final, so a CalcParams cannot change after construction.
     */
    public static class CalcParams implements Cloneable {

        public final double latitude, longitude;
        public final int year, month, day, hour, minute;
        public final TimeZone timeZone;
        public final boolean observesDst;

        public CalcParams(double latitude, double longitude, int year, int month, int day, int hour, int minute, TimeZone timeZone, boolean observesDst) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.timeZone = timeZone;
            this.observesDst = observesDst;
        }

        /**
         * month comes from Calendar.MONTH and is zero-based, so January is stored as 0. day is the
         * day of the month, and hour uses the 24-hour clock.
         */
        public CalcParams(double latitude, double longitude, Calendar calendar, boolean observesDst) {
            this(latitude, longitude,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.getTimeZone(),
                    observesDst);
        }

        /**
         * Both differences must be strictly under 0.1. For example, latitudes 10.00 and 10.05
         * match, while 10.00 and 10.20 do not.
         */
        public boolean isSameLocation(CalcParams other) {
            return (Math.abs(other.latitude - this.latitude) < 0.1 && Math.abs(other.longitude - this.longitude) < 0.1);
        }

        public boolean differsByDate(CalcParams other) {
            return !isSameLocation(other) || this.year != other.year || this.month != other.month || this.day != other.day || !this.timeZone.equals(other.timeZone);
        }

        /**
         * Only hour, minute and time zone are compared, so a change of date alone returns false.
         * this.timeZone must be non-null, or equals cannot be called on it.
         */
        public boolean differsByTime(CalcParams other) {
            return this.hour != other.hour || this.minute != other.minute || !this.timeZone.equals(other.timeZone);
        }
    }
}
