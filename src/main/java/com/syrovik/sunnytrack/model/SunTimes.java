package com.syrovik.sunnytrack.model;

import java.util.List;

/**
 * Every value starts as null and stays null until its setter is called, so any getter may return
 * null. Unboxing a null Integer into an int throws NullPointerException, so callers must check
 * first.
 */
public class SunTimes implements Cloneable {

    private List<Coordinate> points;

    /**
     * Boxed Integer rather than int, so an unset value can be told apart from a real zero.
     */
    private Integer astroRise = null;
    private Integer nautiRise = null;
    private Integer civilRise = null;
    private Integer sunrise = null;
    private Integer sunset = null;
    private Integer civilSet = null;
    private Integer nautiSet = null;
    private Integer astroSet = null;
    private Integer solarNoon = null;
    private Integer dayLength = null;
    private Integer sunriseSeconds = null;
    private Integer twilightDuration = null;
    private Integer dawnDuration = null;
    private Integer duskDuration = null;
    private Integer nightDuration = null;

    public SunTimes() {
    }

    /**
     * Keeps the given list itself, not a copy. Later changes to that list show through
     * getPoints().
     */
    public void setPoints(List<Coordinate> points) {
        this.points = points;
    }

    public void setDayLengthSeconds(Integer sunriseSeconds) {
        this.sunriseSeconds = sunriseSeconds;
    }

    public void setAstroRise(Integer astroRise) {
        this.astroRise = astroRise;
    }

    public void setNautiRise(Integer nautiRise) {
        this.nautiRise = nautiRise;
    }

    public void setCivilSet(Integer civilSet) {
        this.civilSet = civilSet;
    }

    public void setNautiSet(Integer nautiSet) {
        this.nautiSet = nautiSet;
    }

    public Integer getSunset() {
        return sunset;
    }

    public Integer getDayLength() {
        return dayLength;
    }

    public Integer getCivilRise() {
        return civilRise;
    }

    public Integer getAstroSet() {
        return astroSet;
    }

    public Integer getDuskDuration() {
        return duskDuration;
    }

    public Integer getNightDuration() {
        return nightDuration;
    }

    public Integer getTwilightDuration() {
        return twilightDuration;
    }

    public Integer getDawnDuration() {
        return dawnDuration;
    }

    public Integer getSunrise() {
        return sunrise;
    }

    public Integer getSolarNoon() {
        return solarNoon;
    }

    public List<Coordinate> getPoints() {
        return points;
    }

    public Integer getSunriseSeconds() {
        return sunriseSeconds;
    }

    public Integer getAstroRise() {
        return astroRise;
    }

    public Integer getNautiRise() {
        return nautiRise;
    }

    public Integer getCivilSet() {
        return civilSet;
    }

    public Integer getNautiSet() {
        return nautiSet;
    }

    public void setSunset(Integer sunset) {
        this.sunset = sunset;
    }

    public void setDayLength(Integer dayLength) {
        this.dayLength = dayLength;
    }

    public void setCivilRise(Integer civilRise) {
        this.civilRise = civilRise;
    }

    public void setAstroSet(Integer astroSet) {
        this.astroSet = astroSet;
    }

    public void setDuskDuration(Integer duskDuration) {
        this.duskDuration = duskDuration;
    }

    public void setNightDuration(Integer nightDuration) {
        this.nightDuration = nightDuration;
    }

    public void setTwilightDuration(Integer twilightDuration) {
        this.twilightDuration = twilightDuration;
    }

    public void setDawnDuration(Integer dawnDuration) {
        this.dawnDuration = dawnDuration;
    }

    public void setSunrise(Integer sunrise) {
        this.sunrise = sunrise;
    }

    public void setSolarNoon(Integer solarNoon) {
        this.solarNoon = solarNoon;
    }
}
