package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import com.syrovik.sunnytrack.ui.ar3d.gl.ShaderProgram;

/**
 * The line shader that GlLineShape draws with: each vertex vPosition is transformed by
 * uMVPMatrix and every fragment gets the colour vColor.
 */
public class ShapeProgram extends ShaderProgram {
    public ShapeProgram() {
        super("uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                "void main() {" +
                "  gl_Position = uMVPMatrix * vPosition;" +
                "}",
        "precision mediump float;" +
                "uniform vec4 vColor;" +
                "void main() {" +
                "  gl_FragColor = vColor;" +
                "}");
    }
}
