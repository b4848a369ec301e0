/*
 * Tests LocationUtils' text output. Coordinates always use four decimals and a dot under any
 * default locale. Address text joins the address lines with ", ", or is empty when there are none.
 * The place name takes the finest part present: locality, then sub-admin area, then admin area,
 * and only then an address line.
 */
package com.syrovik.sunnytrack.util;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void coordinatesAreWrittenWithFourDecimalsAndADot() {
        // German formatting uses a decimal comma, so this locale proves that the output ignores
        // the default locale; the finally block sets US, not the previous default.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("52.5200, 13.4050", LocationUtils.formatLatLng(new LatLng(52.52, 13.405)));
            Location location = new Location("gps");
            location.setLatitude(-33.86785);
            location.setLongitude(151.20732);
            // -33.86785 is rounded to four decimals as -33.8679, and 151.20732 as 151.2073.
            assertEquals("-33.8679, 151.2073", LocationUtils.formatLocation(location));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void addressTextJoinsItsLinesAndThePlaceNameFallsBackToCoarserParts() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Main St 1");
        address.setAddressLine(1, "Springfield");
        assertEquals("Main St 1, Springfield", LocationUtils.addressToString(address));
        // With no named parts set, the place name falls back to an address line, here the second
        // one.
        assertEquals("Springfield", LocationUtils.getPlaceName(address));

        // Each part added next is finer than the one before and takes over the place name, from
        // admin area to sub-admin area to locality.
        address.setAdminArea("Illinois");
        assertEquals("Illinois", LocationUtils.getPlaceName(address));
        address.setSubAdminArea("Sangamon County");
        assertEquals("Sangamon County", LocationUtils.getPlaceName(address));
        address.setLocality("Springfield");
        assertEquals("Springfield", LocationUtils.getPlaceName(address));
        assertEquals("", LocationUtils.addressToString(new Address(Locale.US)));
    }
}
