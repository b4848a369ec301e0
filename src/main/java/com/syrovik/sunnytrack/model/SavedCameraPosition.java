package com.syrovik.sunnytrack.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * The map camera as MainActivity keeps it between starts, written and read with Gson in target,
 * zoom, tilt, bearing order.
 */
public class SavedCameraPosition {

    private LatLng target;
    private float zoom, tilt, bearing;

    public SavedCameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    public float getTilt() {
        return tilt;
    }

    public float getBearing() {
        return bearing;
    }
}
