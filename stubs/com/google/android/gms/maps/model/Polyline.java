/*
 * Stand-in for the Google Maps SDK's Polyline (Google Play services, which can't run here): a line
 * that GoogleMap keeps in its list until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final int color;
    private final float width;
    private final float zIndex;
    private final Cap endCap;
    private List<LatLng> points = new ArrayList<>();

    /** Called by GoogleMap.addPolyline with the map's line list, which the line joins. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        endCap = options.getEndCap();
        map.add(this);
    }

    public float getWidth() {
        return width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
