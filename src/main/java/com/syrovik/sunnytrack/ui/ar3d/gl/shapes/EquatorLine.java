/*
 * Builds a fixed horizon ring of 360 points, one per degree of azimuth, with 0 as the second
 * toVector argument. It is built and uploaded once in the constructor.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import android.opengl.GLES20;

import com.syrovik.sunnytrack.model.Vector3;

import java.util.ArrayList;
import java.util.List;

import static com.syrovik.sunnytrack.util.CoordinateConverter.toVector;

public class EquatorLine extends GlLineShape {
    public EquatorLine(ShapeProgram program, int color, float width) {
        super(program, color, width);
        // GL_LINE_LOOP joins the point at 359 back to the one at 0, so no closing point needs to
        // be stored.
        this.drawMode = GLES20.GL_LINE_LOOP;

        List<Vector3> vectors = new ArrayList<Vector3>();

        for (int i = 0; i < 360; i++) {
            Vector3 v = toVector(i, 0);
            vectors.add(v);
        }

        vertices = new float[vectors.size() * 3]; // 3 per vertex

        for (int i = 0; i < vectors.size(); i++) {
            vertices[i * 3] = vectors.get(i).x;
            vertices[i * 3 + 1] = vectors.get(i).y;
            vertices[i * 3 + 2] = vectors.get(i).z;
        }

        uploadVertices();
    }
}
