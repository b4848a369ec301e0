/*
 * Immutable pair of an azimuth and an elevation value, set once in the constructor and only read
 * afterwards.
 */
package com.syrovik.sunnytrack.model;

public class Coordinate implements Cloneable {

    private double azimuth, elevation;

    public Coordinate(double azimuth, double elevation) {
        this.azimuth = azimuth;
        this.elevation = elevation;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getElevation() {
        return elevation;
    }
}
