/*
 * Draws 360 short ticks along the horizon, one per degree, as GL_LINES pairs. Every tenth degree
 * gets a longer tick. Changing the scale rebuilds and re-uploads the ticks.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import android.opengl.GLES20;

import com.syrovik.sunnytrack.model.Vector3;

import java.util.ArrayList;
import java.util.List;

import static com.syrovik.sunnytrack.util.CoordinateConverter.toVector;

public class TickRing extends GlLineShape {
    private float scale;

    public TickRing(ShapeProgram program, int color, float width, float scale) {
        super(program, color, width);
        this.scale = scale;
        this.drawMode = GLES20.GL_LINES;

        buildRing();
    }

    private synchronized void buildRing(){
        List<Vector3> vectors = new ArrayList<Vector3>();

        for (int i = 0; i < 360; i++) {
            Vector3 vFrom = toVector(i, 0);
            vectors.add(vFrom);

            // Multiples of 10 are long: at scale 2, degree 30 uses 0.05 and degree 31 uses 0.024
            // as the second toVector argument.
            float len = i % 10 == 0 ? 0.025f : 0.012f;
            Vector3 vTo = toVector(i, len * scale);
            vectors.add(vTo);
        }

        // 720 points times 3 gives 2160 floats.
        vertices = new float[vectors.size() * 3]; // 3 per vertex

        for (int i = 0; i < vectors.size(); i++) {
            vertices[i * 3] = vectors.get(i).x;
            vertices[i * 3 + 1] = vectors.get(i).y;
            vertices[i * 3 + 2] = vectors.get(i).z;
        }

        uploadVertices();
    }

    /**
     * The ticks are recomputed immediately, so the next draw uses the new lengths.
     */
    public void setScale(float scale) {
        this.scale = scale;
        buildRing();
    }
}
