/*
 * Immutable bundle of a position, three float values, several labels, an index and an optional
 * list of MapPoint objects. A null list marks sun position mode. An instance made with the
 * no-argument constructor is also in that mode, and all its fields keep their defaults.
 */
package com.syrovik.sunnytrack.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class SolarDay {

    private LatLng position;
    private float  elevation, horizonAngle, zenithAngle;
    private String name, label;
    private int    index;
    private String title;
    private ArrayList<MapPoint> events = null;

    public SolarDay() {}

    public SolarDay(LatLng position, float elevation, float horizonAngle, float zenithAngle, String name, String label, int index, String title, ArrayList<MapPoint> events) {
        this.position = position;
        this.elevation = elevation;
        this.horizonAngle = horizonAngle;
        this.zenithAngle = zenithAngle;
        this.name = name;
        this.label = label;
        this.index = index;
        this.title = title;
        this.events = events;
    }

    public float getHorizonAngle() {
        return horizonAngle;
    }

    /**
     * Returns the index passed to the constructor.
     */
    public int getColor() {
        return index;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Returns label; getNotes below returns title.
     */
    public String getAddress() {
        return label;
    }

    public String getNotes() {
        return title;
    }

    /**
     * Returns the list given to the constructor, not a copy, and null in sun position mode.
     */
    public ArrayList<MapPoint> getShadowObjects() {
        return events;
    }

    public float getZenithAngle() { return zenithAngle; }

    public String getName() {
        return name;
    }

    public float getElevation() {
        return elevation;
    }

    public boolean isSunPositionMode() {
        return events == null;
    }
}
