package com.syrovik.sunnytrack.util;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.Vector3;

public class CoordinateConverter {
    /**
     * Returns a unit vector. For example, (0, 0) gives (0, 0, 1), and lng 90 gives (0, 1, 0)
     * whatever lat is.
     */
    public static Vector3 toVector(double lat, double lng){
        float rlat = (float)Math.toRadians(lat);
        float rlng = (float)Math.toRadians(lng);
        return new Vector3(
                -(float)Math.cos(rlng) * (float)Math.sin(rlat),
                (float)Math.sin(rlng),
                (float)Math.cos(rlng) * (float)Math.cos(rlat)
        );
    }

    public static Vector3 toVector(Coordinate coordinate){
        return toVector(coordinate.getLatitude(), coordinate.getLongitude());
    }
}
