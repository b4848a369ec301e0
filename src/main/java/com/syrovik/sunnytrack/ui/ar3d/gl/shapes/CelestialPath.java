/*
 * Turns one day of per-minute sun positions into a line strip plus a list of PathMarker entries.
 * update stores the sun times, the marker flag and the highlight minute, then buildPath walks the
 * points from sunrise, keeps those above the -0.833 elevation threshold as vertices, uploads them
 * through GlLineShape and stores the markers. The same list is returned by update and by later
 * getMarkers calls. Before the first update with non-null sun times, both the vertices and the
 * markers are empty.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.SunTimes;
import com.syrovik.sunnytrack.model.Vector3;

import java.util.ArrayList;
import java.util.List;

import static com.syrovik.sunnytrack.util.CoordinateConverter.toVector;

/**
 * A strip through one day's per-minute points, running from getSunrise (or minute 0) to
 * getSunset, plus optional markers.
 */
public class CelestialPath extends GlLineShape {
    /**
     * Compared with the minute-of-day index 0 to 1439; a value outside that range never matches,
     * so no cursor marker is made.
     */
    private int highlightMinute;
    private boolean showMarkers;
    private SunTimes sunTimes;
    private List<PathMarker> markers;

    public CelestialPath(ShapeProgram program, int color, float width) {
        super(program, color, width);

        // sunTimes is null here, so this yields no vertices and an empty marker list.
        buildPath();
    }

    public List<PathMarker> getMarkers(){
        return markers;
    }

    public List<PathMarker> update(SunTimes sunTimes, boolean showMarkers, int highlightMinute) {
        this.sunTimes = sunTimes;
        this.showMarkers = showMarkers;
        this.highlightMinute = highlightMinute;

        return buildPath();
    }

    private synchronized List<PathMarker> buildPath(){
        List<Float> verticesList = new ArrayList<Float>();
        List<PathMarker> markers = new ArrayList<PathMarker>();

        if(sunTimes != null) {
            // The walk starts at sunrise so a day that crosses midnight stays one strip. For
            // example, with sunrise 1400 and sunset 200 it visits minutes 1400 to 1439 and then 0
            // to 200.
            final int start = sunTimes.getSunrise() == null ? 0 : sunTimes.getSunrise();
            // With no sunset to stop it, the 1441 steps revisit the start minute, so the last
            // vertex repeats the first and the strip closes.
            for (int minute = start; minute < start + 1441; minute++) {
                // The modulo wraps the index, so getPoints must hold an entry for every minute 0
                // to 1439.
                int iMinute = minute % 1440;

                Coordinate gcFrom = sunTimes.getPoints().get(iMinute);

                // A point below the threshold adds no vertex, so the strip joins the kept points
                // on either side of a gap directly.
                if (gcFrom.getElevation() >= -0.833f) {
                    Vector3 vFrom = toVector(gcFrom.getAzimuth(), gcFrom.getElevation());
                    verticesList.add(vFrom.x);
                    verticesList.add(vFrom.y);
                    verticesList.add(vFrom.z);

                    if(showMarkers){
                        // && binds tighter than ||. Hourly markers within 20 minutes of sunrise
                        // or sunset are dropped. For example, with sunrise 305 the marker at
                        // 300 is dropped. The rise and set minutes themselves always get a marker.
                        if((iMinute % 60) == 0 &&
                                ((sunTimes.getSunrise() == null || sunTimes.getSunrise() < iMinute - 20 || sunTimes.getSunrise() > iMinute + 20) &&
                                (sunTimes.getSunset() == null || sunTimes.getSunset() < iMinute - 20 || sunTimes.getSunset() > iMinute + 20)) ||
                                (sunTimes.getSunrise() != null && iMinute == sunTimes.getSunrise()) ||
                                (sunTimes.getSunset() != null && iMinute == sunTimes.getSunset())){
                            // The next minute's point wraps from 1439 to 0, and it gives the
                            // marker a direction along the path.
                            Coordinate gcTo = sunTimes.getPoints().get((iMinute + 1) % 1440);
                            Vector3 vTo = toVector(gcTo.getAzimuth(), gcTo.getElevation());

                            markers.add(new PathMarker(iMinute, vFrom, vTo, false,
                                    sunTimes.getSunrise() != null && iMinute == sunTimes.getSunrise(),
                                    sunTimes.getSunset() != null && iMinute == sunTimes.getSunset()));
                        }
                        // This check is separate from the one above, so a single minute can yield
                        // both a rise, set or hourly marker and a cursor marker. It only runs when
                        // markers are shown and the point is above the threshold.
                        if(iMinute == highlightMinute){
                            Coordinate gcTo = sunTimes.getPoints().get((iMinute + 1) % 1440);
                            Vector3 vTo = toVector(gcTo.getAzimuth(), gcTo.getElevation());

                            markers.add(new PathMarker(iMinute, vFrom, vTo, true, false, false));
                        }
                    }
                }
                // The path stops at sunset even if that minute's point was skipped. A null
                // sunset runs all 1441 steps.
                if(sunTimes.getSunset() != null && iMinute == sunTimes.getSunset()) {
                    break;
                }
            }
        }

        // The boxed Float list is copied into the float array that uploadVertices reads.
        vertices = new float[verticesList.size()];

        for (int i = 0; i < verticesList.size(); i++) {
            vertices[i] = verticesList.get(i);
        }

        uploadVertices();
        // The field is replaced only after the new vertices are uploaded, and the list is then
        // handed to the caller as well.
        this.markers = markers;

        return markers;
    }

    /**
     * cursor is true only for the highlight marker. rise and set mark the sunrise and sunset
     * minutes.
     */
    public static class PathMarker{
        /**
         * A minute-of-day index; from is that minute's point and to is the following minute's
         * point.
         */
        public int minute;
        public Vector3 from;
        public Vector3 to;
        public boolean cursor;
        public boolean rise;
        public boolean set;

        PathMarker(int minute, Vector3 from, Vector3 to, boolean cursor, boolean rise, boolean set){
            this.minute = minute;
            this.from = from;
            this.to = to;
            this.cursor = cursor;
            this.rise = rise;
            this.set = set;
        }
    }
}
