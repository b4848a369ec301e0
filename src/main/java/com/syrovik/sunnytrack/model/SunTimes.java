/*
 * Mutable holder for a day's sun path points and its named sun times. These are sunrise and sunset
 * with their end and start, civil, nautical and astronomical dawn and dusk, solar noon, and the
 * morning and evening golden hour bounds. Each time is an Integer that stays null until its setter
 * is called, so callers must check for null before using one as a number.
 */
package com.syrovik.sunnytrack.model;

import java.util.List;

public class SunTimes implements Cloneable {

    /**
     * Null until setPoints is called; the list passed in is kept by reference, not copied.
     */
    private List<Coordinate> points;

    /**
     * Boxed so that null can stand for a time that was never set; unboxing a null one, as in int t
     * = getSunrise(), throws NullPointerException.
     */
    private Integer sunrise = null;
    private Integer sunriseEnd = null;
    private Integer civilDawn = null;
    private Integer nauticalDawn = null;
    private Integer astronomicalDawn = null;
    private Integer sunset = null;
    private Integer sunsetStart = null;
    private Integer civilDusk = null;
    private Integer nauticalDusk = null;
    private Integer astronomicalDusk = null;
    private Integer solarNoon = null;
    private Integer goldenHourMorningStart = null;
    private Integer goldenHourMorningEnd = null;
    private Integer goldenHourEveningStart = null;
    private Integer goldenHourEveningEnd = null;

    /**
     * Leaves every field null; values are filled in afterwards through the setters.
     */
    public SunTimes() {
    }

    public void setPoints(List<Coordinate> points) {
        this.points = points;
    }

    public void setSolarNoon(Integer solarNoon) {
        this.solarNoon = solarNoon;
    }

    public void setSunrise(Integer sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunriseEnd(Integer sunriseEnd) {
        this.sunriseEnd = sunriseEnd;
    }

    public void setSunset(Integer sunset) {
        this.sunset = sunset;
    }

    public void setSunsetStart(Integer sunsetStart) {
        this.sunsetStart = sunsetStart;
    }

    public Integer getAstronomicalDawn() {
        return astronomicalDawn;
    }

    public Integer getAstronomicalDusk() {
        return astronomicalDusk;
    }

    public Integer getCivilDawn() {
        return civilDawn;
    }

    public Integer getCivilDusk() {
        return civilDusk;
    }

    public Integer getGoldenHourEveningStart() {
        return goldenHourEveningStart;
    }

    public Integer getGoldenHourEveningEnd() {
        return goldenHourEveningEnd;
    }

    public Integer getGoldenHourMorningStart() {
        return goldenHourMorningStart;
    }

    public Integer getGoldenHourMorningEnd() {
        return goldenHourMorningEnd;
    }

    public Integer getNauticalDawn() {
        return nauticalDawn;
    }

    public Integer getNauticalDusk() {
        return nauticalDusk;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen here too.
     */
    public List<Coordinate> getPoints() {
        return points;
    }

    public Integer getSolarNoon() {
        return solarNoon;
    }

    public Integer getSunrise() {
        return sunrise;
    }

    public Integer getSunriseEnd() {
        return sunriseEnd;
    }

    public Integer getSunset() {
        return sunset;
    }

    public Integer getSunsetStart() {
        return sunsetStart;
    }

    public void setAstronomicalDawn(Integer astronomicalDawn) {
        this.astronomicalDawn = astronomicalDawn;
    }

    public void setAstronomicalDusk(Integer astronomicalDusk) {
        this.astronomicalDusk = astronomicalDusk;
    }

    public void setCivilDawn(Integer civilDawn) {
        this.civilDawn = civilDawn;
    }

    public void setCivilDusk(Integer civilDusk) {
        this.civilDusk = civilDusk;
    }

    public void setGoldenHourEveningStart(Integer goldenHourEveningStart) {
        this.goldenHourEveningStart = goldenHourEveningStart;
    }

    public void setGoldenHourEveningEnd(Integer goldenHourEveningEnd) {
        this.goldenHourEveningEnd = goldenHourEveningEnd;
    }

    public void setGoldenHourMorningStart(Integer goldenHourMorningStart) {
        this.goldenHourMorningStart = goldenHourMorningStart;
    }

    public void setGoldenHourMorningEnd(Integer goldenHourMorningEnd) {
        this.goldenHourMorningEnd = goldenHourMorningEnd;
    }

    public void setNauticalDawn(Integer nauticalDawn) {
        this.nauticalDawn = nauticalDawn;
    }

    public void setNauticalDusk(Integer nauticalDusk) {
        this.nauticalDusk = nauticalDusk;
    }
}
