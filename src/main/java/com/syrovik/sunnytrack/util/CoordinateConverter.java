/*
 * Converts azimuth and elevation angles in degrees into unit direction vectors; the Coordinate
 * overload only unpacks its two angles and hands them to the angle-based method.
 */
package com.syrovik.sunnytrack.util;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.Vector3;

public class CoordinateConverter {
    /**
     * Returns a unit vector. For example, (0, 0) gives (0, 0, 1), and elevation 90 gives
     * (0, 1, 0) whatever azimuth is.
     */
    public static Vector3 toVector(double azimuth, double elevation){
        float rAzimuth = (float)Math.toRadians(azimuth);
        float rElevation = (float)Math.toRadians(elevation);
        // Math runs in float after converting to radians; azimuth 90 with elevation 0 gives about
        // (-1, 0, 0), so growing azimuth turns toward negative x.
        return new Vector3(
                -(float)Math.cos(rElevation) * (float)Math.sin(rAzimuth),
                (float)Math.sin(rElevation),
                (float)Math.cos(rElevation) * (float)Math.cos(rAzimuth)
        );
    }

    public static Vector3 toVector(Coordinate coordinate){
        return toVector(coordinate.getAzimuth(), coordinate.getElevation());
    }
}
