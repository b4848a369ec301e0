/*
 * Checks SunCalculator against known sun positions and day times, and checks how CalcParams decide
 * what a calculation recomputes. The calc helper builds CalcParams with a zero-based month, as the
 * comments pair 5 with June and 2 with March. Times of day are minutes after local midnight. Some
 * tests reuse one calculator across calls and read isDayUpdated and isJunDecUpdated to see which
 * parts of the result were computed again.
 */
package com.syrovik.sunnytrack.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.DayEvents;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.model.SunTimes;

import org.junit.Test;

import java.util.TimeZone;

public class SunCalculatorTest {
    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");
    private static final TimeZone OSLO = TimeZone.getTimeZone("Europe/Oslo");

    /**
     * Helper that packs the arguments into CalcParams in the same order as its constructor and
     * runs one calculation.
     */
    private static SunCalcResult calc(SunCalculator calculator, double lat, double lng, int year, int month, int day,
                                      int hour, int minute, TimeZone zone, boolean yearEvents) {
        return calculator.calculate(new SunCalcResult.CalcParams(lat, lng, year, month, day, hour, minute, zone, yearEvents));
    }

    @Test
    public void sunPositionMatchesNoaaForViennaOnTheEquinox() {
        // NOAA solar position algorithm: Vienna, 20 March 2024 09:00 UTC (10:00 CET):
        // azimuth 141.7 deg, elevation 35.2 deg.
        Coordinate sun = calc(new SunCalculator(), 48.2082, 16.3738, 2024, 2, 20, 10, 0,
                TimeZone.getTimeZone("Europe/Vienna"), false).getSunPosition();
        // Both angles are in degrees, with a tolerance of half a degree.
        assertEquals(141.7, sun.getAzimuth(), 0.5);
        assertEquals(35.15, sun.getElevation(), 0.5);
    }

    @Test
    public void sunriseAndSunsetOfLondonOnTheSummerSolstice() {
        // Published for London, 21 June 2024: sunrise 04:43 BST, solar noon 13:02, sunset 21:21 BST.
        SunTimes day = calc(new SunCalculator(), 51.5074, -0.1278, 2024, 5, 21, 12, 0, LONDON, false).getDayTimes();
        // 4 × 60 + 43 = 283 minutes, within 2; sunset is 21 × 60 + 21 = 1281.
        assertEquals(4 * 60 + 43, day.getSunrise(), 2);
        assertEquals(21 * 60 + 21, day.getSunset(), 2);
        // Solar noon, 782 minutes, gets a wider tolerance of 3.
        assertEquals(13 * 60 + 2, day.getSolarNoon(), 3);
        // Civil dawn comes before sunrise, sunset before civil dusk.
        assertTrue(day.getCivilDawn() < day.getSunrise());
        assertTrue(day.getCivilDusk() > day.getSunset());
        // The sun doesn't reach -18 deg in London in June: no astronomical twilight.
        assertNull(day.getAstronomicalDawn());
        assertNull(day.getAstronomicalDusk());
    }

    @Test
    public void polarDayAndPolarNightInTromso() {
        SunCalculator calculator = new SunCalculator();
        // One calculator serves both dates at the same place; the second call changes the date, so
        // its day times must be new.
        SunTimes june = calc(calculator, 69.6492, 18.9553, 2024, 5, 21, 12, 0, OSLO, false).getDayTimes();
        assertNull(june.getSunrise());
        assertNull(june.getSunset());
        // In polar day there is no sunrise or sunset but there is a solar noon; in polar night
        // even the noon is null.
        assertNotNull(june.getSolarNoon());

        SunTimes december = calc(calculator, 69.6492, 18.9553, 2024, 11, 21, 12, 0, OSLO, false).getDayTimes();
        assertNull(december.getSunrise());
        assertNull(december.getSunset());
        assertNull(december.getSolarNoon());
        // Civil twilight around noon still happens.
        assertNotNull(december.getCivilDawn());
        assertNotNull(december.getCivilDusk());
    }

    @Test
    public void yearEventsMarkTheDaysTheSunCrossesTheHorizonAtTheChosenTime() {
        // At noon in Tromso the sun sets for the polar night late in November and comes back in
        // the middle of January.
        DayEvents events = calc(new SunCalculator(), 69.6492, 18.9553, 2023, 5, 1, 12, 0, OSLO, true).getDayEvents();
        // The events cover the whole year of the params, 365 days for 2023, although the chosen
        // day lies in June.
        assertEquals(365, events.getDayCount());
        // The polar state stays null because the sun both sets and rises during the year at this
        // time of day.
        assertNull(events.getPolarState());
        int sunset = -1, sunrise = -1;
        for (DayEvents.EventTime event : events.getEvents()) {
            if (event.event == DayEvents.SunEvent.SUNSET) sunset = event.minute;
            if (event.event == DayEvents.SunEvent.SUNRISE) sunrise = event.minute;
        }
        // The compared values are days of the year: 328 late in November and 14 in mid January,
        // each within 4.
        assertEquals(328, sunset, 4);
        assertEquals(14, sunrise, 4);

        // Another year of the same place gets its own events.
        SunCalculator calculator = new SunCalculator();
        calc(calculator, 69.6492, 18.9553, 2023, 5, 1, 12, 0, OSLO, true);
        // After 2023 at the same place, 2024 must get its own events: a leap year with 366 days.
        assertEquals(366, calc(calculator, 69.6492, 18.9553, 2024, 5, 1, 12, 0, OSLO, true).getDayEvents().getDayCount());

        // On the equator at noon the sun is up every day of the year.
        DayEvents equator = calc(new SunCalculator(), 0, 0, 2023, 5, 1, 12, 0, TimeZone.getTimeZone("UTC"), true).getDayEvents();
        // On the equator at noon the sun is up every day, so there are no events and the state is
        // ALWAYS_DAY.
        assertTrue(equator.getEvents().isEmpty());
        assertEquals(DayEvents.PolarState.ALWAYS_DAY, equator.getPolarState());
    }

    @Test
    public void calcParamsDecideWhatToRecompute() {
        SunCalcResult.CalcParams here = new SunCalcResult.CalcParams(48.2, 16.37, 2024, 5, 21, 12, 0, OSLO, false);
        SunCalcResult.CalcParams near = new SunCalcResult.CalcParams(48.25, 16.3, 2024, 5, 21, 15, 30, OSLO, false);
        SunCalcResult.CalcParams far = new SunCalcResult.CalcParams(-33.9, 151.2, 2024, 5, 21, 12, 0, OSLO, false);
        SunCalcResult.CalcParams nextDay = new SunCalcResult.CalcParams(48.2, 16.37, 2024, 5, 22, 12, 0, OSLO, false);

        // Moving about 0.05 degrees in latitude and 0.07 in longitude still counts as the same
        // location; the other hemisphere does not.
        assertTrue(here.isSameLocation(near));
        assertFalse(here.isSameLocation(far));
        assertFalse(here.differsByDate(near));
        // far has the same date fields as here, yet differsByDate is true, so a distant place
        // counts as a new day.
        assertTrue(here.differsByDate(far));
        assertTrue(here.differsByDate(nextDay));
        assertTrue(here.differsByTime(near));
        // differsByTime looks only at the time of day: nextDay has the same 12:00, so it is false.
        assertFalse(here.differsByTime(nextDay));
    }

    @Test
    public void movingFarOnTheSameDateRecomputesTheSunForTheNewPlace() {
        SunCalculator calculator = new SunCalculator();
        SunCalcResult vienna = calc(calculator, 48.2, 16.37, 2024, 5, 21, 12, 0, OSLO, false);
        SunCalcResult sameDay = calc(calculator, 48.21, 16.38, 2024, 5, 21, 14, 0, OSLO, false);
        // A small move on the same date recomputes neither the day nor the June and December days,
        // so sunrise keeps Vienna's value.
        assertFalse(sameDay.isDayUpdated());
        assertFalse(sameDay.isJunDecUpdated());
        assertEquals(vienna.getDayTimes().getSunrise(), sameDay.getDayTimes().getSunrise());

        SunCalcResult tromso = calc(calculator, 69.6492, 18.9553, 2024, 5, 21, 12, 0, OSLO, false);
        // A distant place on the same date recomputes both the day and the June and December days.
        assertTrue(tromso.isDayUpdated());
        assertTrue(tromso.isJunDecUpdated());
        assertNull(tromso.getDayTimes().getSunrise());
        // The 21 June and 21 December days are those of the new place too.
        assertNull(tromso.getJune21Times().getSunrise());
        assertNull(tromso.getDecember21Times().getSolarNoon());
        // Tromsø has no solar noon on the December day, unlike Vienna, so the two values must
        // differ.
        assertNotEquals(vienna.getDecember21Times().getSolarNoon(), tromso.getDecember21Times().getSolarNoon());
    }
}
