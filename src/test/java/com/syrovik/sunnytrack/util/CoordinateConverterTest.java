package com.syrovik.sunnytrack.util;

import static org.junit.Assert.assertEquals;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.Vector3;

import org.junit.Test;

public class CoordinateConverterTest {

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, 1e-5);
        assertEquals(y, v.y, 1e-5);
        assertEquals(z, v.z, 1e-5);
    }

    @Test
    public void azimuthAndElevationBecomeAUnitVectorOnTheSphere() {
        // North on the horizon, straight up, and east on the horizon.
        assertVector(0, 0, 1, CoordinateConverter.toVector(0, 0));
        assertVector(0, 1, 0, CoordinateConverter.toVector(123, 90));
        assertVector(-1, 0, 0, CoordinateConverter.toVector(90, 0));
        // A Coordinate holds azimuth and elevation: 180 deg at 45 deg up.
        float h = (float) Math.sqrt(0.5);
        assertVector(0, h, -h, CoordinateConverter.toVector(new Coordinate(180, 45)));
    }
}
