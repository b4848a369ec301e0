package com.syrovik.sunnytrack.model;

/**
 * There are no setters, so a Coordinate never changes after construction and can be shared between
 * results.
 */
public class Coordinate implements Cloneable {

    private double latitude, longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
