package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

/**
 * The scene's line program, shared by all line shapes. Needs a current GL context when created.
 */
public class GlScene extends ShapeProgram {
    /**
     * Makes the line program current; called once per frame before the shapes are drawn.
     */
    public void prepare() {
        useProgram();
    }
}
