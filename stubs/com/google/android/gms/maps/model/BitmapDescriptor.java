/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (Google Play services, which can't run here):
 * a marker icon, here the hue of a default marker.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
