package com.syrovik.sunnytrack;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform Geocoder, answering with the addresses the test feeds: Robolectric's own shadow
 * keeps its answers per Geocoder (the app makes its own inside its lookup tasks) and, on SDK 35,
 * doesn't serve the blocking search by name that the app uses.
 */
@Implements(Geocoder.class)
public class FedGeocoder {
    public static List<Address> found = new ArrayList<>();
    public static boolean offline;

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) throws IOException {
        if (offline) throw new IOException("offline");
        return found.subList(0, Math.min(max, found.size()));
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
        return getFromLocationName(null, max);
    }
}
