/*
 * Collects a day's event times as a list of EventTime entries, together with a day count and an
 * optional polar state.
 */
package com.syrovik.sunnytrack.model;

import java.util.ArrayList;
import java.util.List;

public class DayEvents {

    public enum SunEvent { ASTRO_RISE, NAUTI_RISE, CIVIL_RISE, SUNRISE, SUNSET, CIVIL_SET, NAUTI_SET, ASTRO_SET }
    public enum PolarState { ALWAYS_NIGHT, ALWAYS_TWILIGHT, ALWAYS_DAY }

    /**
     * Returned directly by getEvents, so callers fill this list in place; it starts empty.
     */
    private final List<EventTime> events = new ArrayList<>();
    private int dayCount;
    /**
     * Stays null until setPolarState is called.
     */
    private PolarState polarState = null;

    public DayEvents() { }

    public PolarState getPolarState() {
        return polarState;
    }

    public void setPolarState(PolarState value) {
        polarState = value;
    }

    public List<EventTime> getEvents() {
        return events;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public static class EventTime {

        public SunEvent event;
        public int minute;

        /**
         * Each entry pairs one SunEvent with an int minute; both fields stay public and can be
         * changed later.
         */
        public EventTime(SunEvent event, int minute) {
            this.event = event;
            this.minute = minute;
        }
    }
}
