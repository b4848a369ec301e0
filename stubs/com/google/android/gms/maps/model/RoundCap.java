/*
 * Stand-in for the Google Maps SDK's RoundCap (Google Play services, which can't run here): a
 * round polyline end.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
