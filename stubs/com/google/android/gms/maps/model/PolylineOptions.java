/*
 * Stand-in for the Google Maps SDK's PolylineOptions (Google Play services, which can't run here):
 * colour, width, z-index and end cap of a polyline to add.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    private int color = 0xff000000;
    private float width = 10;
    private float zIndex;
    private Cap endCap;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        endCap = cap;
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Cap getEndCap() {
        return endCap;
    }
}
