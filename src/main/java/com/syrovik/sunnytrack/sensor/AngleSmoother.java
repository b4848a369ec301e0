/*
 * Smooths each of three orientation angles by the circular mean of its last six readings, so
 * averages stay correct across the wrap between 360 and 0 degrees.
 */
package com.syrovik.sunnytrack.sensor;

import java.util.ArrayList;
import java.util.List;

/** Class for the smoothening the orientation sensor readings. */
class AngleSmoother {
    private final List<Float>[] history = new List[3];

    AngleSmoother() {
        history[0] = new ArrayList<>(maxHistory);
        history[1] = new ArrayList<>(maxHistory);
        history[2] = new ArrayList<>(maxHistory);
    }

    private float meanAngle(List<Float> angles) {
        float sumSin = 0, sumCos = 0;
        for (float angle : angles) {
            sumSin += Math.sin(angle);
            sumCos += Math.cos(angle);
        }
        // Summing sines and cosines instead of raw angles handles wrap-around: readings of 350 and
        // 10 degrees average to 0, not 180. The result lies between -180 and 180 degrees.
        return (float) Math.toDegrees(Math.atan2(sumSin, sumCos));
    }

    private static final int maxHistory = 6;

    private void addAngle(List<Float> values, float angle) {
        if (values.size() >= maxHistory) {
            values.remove(0);
        }
        values.add((float) Math.toRadians(angle));
    }

    /**
     * Changes the passed array in place and returns that same array.
     */
    float[] smooth(float[] orientation) {
        addAngle(history[0], orientation[0]);
        addAngle(history[1], orientation[1]);
        addAngle(history[2], orientation[2]);

        orientation[0] = meanAngle(history[0]);
        orientation[1] = meanAngle(history[1]);
        orientation[2] = meanAngle(history[2]);

        return orientation;
    }

}
