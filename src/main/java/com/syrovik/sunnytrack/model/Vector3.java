package com.syrovik.sunnytrack.model;

/**
 * A point or direction in the sphere's x,y,z space, as CoordinateConverter.toVector builds it.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
