/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (Google Play services, which can't run
 * here): makes marker icons.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /** The default marker pin in the given hue (0 to 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
