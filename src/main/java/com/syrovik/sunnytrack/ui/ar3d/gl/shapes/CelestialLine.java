/*
 * Draws one short upright tick from the horizon at a body's azimuth, as a single GL_LINES segment.
 * The endpoints are rebuilt and uploaded whenever the scale or the body changes. Until setBody
 * supplies a body, the vertex array is empty.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import android.opengl.GLES20;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.Vector3;

import java.util.ArrayList;
import java.util.List;

import static com.syrovik.sunnytrack.util.CoordinateConverter.toVector;

public class CelestialLine extends GlLineShape {
    private float scale;
    private Coordinate body;

    public CelestialLine(ShapeProgram program, int color, float width, float scale) {
        super(program, color, width);
        this.scale = scale;
        this.drawMode = GLES20.GL_LINES;

        // The body is still null here, so this first build produces zero vertices.
        buildLine();
    }

    private synchronized void buildLine(){
        List<Vector3> vectors = new ArrayList<Vector3>();

        // With no body, or a body whose elevation is below -0.833, vertices are empty and draw
        // renders nothing. CelestialPath uses the same threshold.
        if (body != null && body.getElevation() >= -0.833f) {
            Vector3 vFrom = toVector(body.getAzimuth(), 0);
            vectors.add(vFrom);

            // The tick height grows with scale: scale 1 passes 0.025 as the second toVector
            // argument, scale 4 passes 0.1.
            Vector3 vTo = toVector(body.getAzimuth(), 0.025f * scale);
            vectors.add(vTo);
        }

        // Two points give 6 floats, which GL_LINES draws as one segment; no body gives an empty
        // array.
        vertices = new float[vectors.size() * 3]; // 3 per vertex

        for (int i = 0; i < vectors.size(); i++) {
            vertices[i * 3] = vectors.get(i).x;
            vertices[i * 3 + 1] = vectors.get(i).y;
            vertices[i * 3 + 2] = vectors.get(i).z;
        }

        uploadVertices();
    }

    public void setScale(float scale) {
        this.scale = scale;
        buildLine();
    }

    /**
     * Each setter rebuilds and re-uploads at once; the next draw uses the new geometry.
     */
    public void setBody(Coordinate body) {
        this.body = body;
        buildLine();
    }
}
