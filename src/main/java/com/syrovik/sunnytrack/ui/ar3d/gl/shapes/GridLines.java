/*
 * Builds a sphere grid as one GL_LINE_STRIP, so the whole grid draws in a single call. The strip
 * snakes down one meridian and up the next, then runs through each parallel in turn.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import com.syrovik.sunnytrack.model.Vector3;

import java.util.ArrayList;
import java.util.List;

import static com.syrovik.sunnytrack.util.CoordinateConverter.toVector;

public class GridLines extends GlLineShape {
    public GridLines(ShapeProgram program, int color, float width) {
        super(program, color, width);

        List<Vector3> vectors = new ArrayList<Vector3>();

        // Each pass draws a meridian at lon going down and one at lon+20 going up, which gives
        // lines every 20 degrees.
        for(int lon = 0; lon < 360; lon+=40){
            // Draw vertical lines
            for(int lat=90; lat>=-90; lat-=10){
                vectors.add(toVector(lon, lat));
            }

            // Draw the next vertical line back up
            if(lon==160) lon = 180;
            // At 340, lon+20 would be 360, the same as 0, so the upward line is skipped and the
            // loop ends.
            if(lon>=340) continue;
            for(int lat=-90; lat<=90; lat+=10){
                vectors.add(toVector(lon+20, lat));
            }
        }

        // Draw horizontal lines
        for(int lat=-80; lat<90; lat+=10){
            vectors.add(toVector(180, lat));
            // Half-degree steps from 180.5 to 540, wrapped by modulo 360, trace a full circle that
            // ends back at 180.
            for(float lon=180.5f; lon<=540; lon+=0.5f){
                vectors.add(toVector(lon % 360, lat));
            }
        }
        vectors.add(toVector(180, 90)); // close

        vertices = new float[vectors.size() * 3]; // 3 per vertex

        for (int i = 0; i < vectors.size(); i++) {
            vertices[i * 3] = vectors.get(i).x;
            vertices[i * 3 + 1] = vectors.get(i).y;
            vertices[i * 3 + 2] = vectors.get(i).z;
        }

        uploadVertices();
    }
}
