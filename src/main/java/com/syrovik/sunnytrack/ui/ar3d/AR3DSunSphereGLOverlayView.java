/*
 * Hosts the sun-sphere OpenGL ES 2 renderer in a translucent surface placed above the camera
 * preview, so only what the renderer draws covers the camera image. The activity reaches the
 * renderer through getRenderer to pass it orientation, view angles and sun data.
 */
package com.syrovik.sunnytrack.ui.ar3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class AR3DSunSphereGLOverlayView extends GLSurfaceView {
    private final SunSphereRenderer renderer;

    public AR3DSunSphereGLOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);

        // Draw above our camera preview
        setZOrderMediaOverlay(true);

        setEGLConfigChooser(
                8 /* Red bits */,
                8 /* Green bits */,
                8 /* Blue bits */,
                8 /* Alpha bits */,
                16 /* depth */,
                0 /* stencil */ );

        setPreserveEGLContextOnPause(true);

        renderer = new SunSphereRenderer(context, this);
        setRenderer(renderer);

        // A translucent surface, together with the 8-bit alpha config chosen above, lets pixels
        // cleared to zero alpha show the camera preview beneath.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public SunSphereRenderer getRenderer() {
        return renderer;
    }
}
