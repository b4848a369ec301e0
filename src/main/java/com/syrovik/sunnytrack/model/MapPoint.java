/*
 * Holds a map position and a float value, plus the marker and two polylines drawn for it, and can
 * be passed between components as a Parcelable. Only the position and the float travel through a
 * Parcel. The map objects stay behind and are null in a recreated instance until they are set
 * again.
 */
package com.syrovik.sunnytrack.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapPoint implements Parcelable {

    private LatLng position = null;
    private float radius;

    /**
     * These are not written to the Parcel, so after a restore they must be drawn again and set
     * through the setters.
     */
    private transient Marker marker = null;
    private transient Polyline innerCircle = null;
    private transient Polyline outerCircle = null;

    public MapPoint(Parcel source) {
        // Reads in the same order that writeToParcel writes, position first and radius second;
        // changing one order requires changing the other.
        position = (LatLng) source.readValue(LatLng.class.getClassLoader());
        radius = source.readFloat();
    }

    public MapPoint(LatLng position, float radius) {
        this.position = position;
        this.radius = radius;
    }

    /**
     * Drops the references only; it does not remove the objects from the map.
     */
    public void releaseMapObjects() {
        marker = null;
        innerCircle = null;
        outerCircle = null;
    }

    /**
     * Returns the radius passed to the constructor.
     */
    public float getHeight() {
        return radius;
    }

    public LatLng getPosition() {
        return position;
    }

    public Marker getMarker() {
        return marker;
    }

    public Polyline getInnerLine() {
        return innerCircle;
    }

    public Polyline getOuterLine() {
        return outerCircle;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setInnerLine(Polyline innerCircle) {
        this.innerCircle = innerCircle;
    }

    public void setOuterLine(Polyline outerCircle) {
        this.outerCircle = outerCircle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(position);
        dest.writeFloat(radius);
    }

    public static final Parcelable.Creator<MapPoint> CREATOR = new Parcelable.Creator<MapPoint>() {
        public MapPoint createFromParcel(Parcel p) {
            return new MapPoint(p);
        }

        public MapPoint[] newArray(int size) {
            return new MapPoint[size];
        }
    };

}
