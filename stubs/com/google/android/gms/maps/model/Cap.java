/*
 * Stand-in for the Google Maps SDK's Cap (Google Play services, which can't run here): the shape
 * at an end of a polyline.
 */
package com.google.android.gms.maps.model;

public class Cap {
}
