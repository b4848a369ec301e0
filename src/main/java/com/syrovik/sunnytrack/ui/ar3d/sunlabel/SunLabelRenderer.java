/*
 * Draws a small textured quad at the sun's projected screen position and turns its texture so the
 * label runs along the sun's path, using the screen direction from the current to the next sun
 * position. The constructor compiles the shader pair and fills the texture-coordinate and index
 * buffers. It also builds two text paints, a full white one and a dimmer, smaller one. For each
 * frame, prepare() makes the program current, then draw() loads colour, MVP matrix, viewport size
 * and texture coordinates and stores the locations of the two sun-position uniforms in fields. The
 * viewport size used in the shader comes from setViewportSize, defaulting to 1024 by 1024.
 */
package com.syrovik.sunnytrack.ui.ar3d.sunlabel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import androidx.core.content.res.ResourcesCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.ar3d.gl.ShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SunLabelRenderer extends ShaderProgram {
    /**
     * Corner offsets of the quad, added to the sun's clip-space position before the perspective
     * divide, so the label's on-screen size shrinks as the sun's w grows.
     */
    static float VERTICES[] = {
            -0.5f, 0.5f,
            -0.5f, -0.5f,
            0.5f, -0.5f,
            0.5f, 0.5f
    };
    /**
     * Two triangles, 0-1-2 and 0-2-3, covering the four corners in order.
     */
    static short INDICES[] = {0, 1, 2, 0, 2, 3};
    int sunPosLocation;
    int nextSunPosLocation;
    private float viewportWidth = 1024;
    private float viewportHeight = 1024;
    final Paint textPaint;
    final Paint dimTextPaint;
    final ShortBuffer indexBuffer;
    /**
     * Direct buffer in native byte order, as GL needs for client-side vertex arrays; 8 floats take
     * 32 bytes.
     */
    private final FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(VERTICES.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public SunLabelRenderer(Context context) {
        // The vertex shader rotates the label texture to follow the sun's projected path on screen.
        super("attribute vec4 aVertexPosition;" +
                "uniform mat4 uMVPMatrix;" +
                "uniform vec2 uViewportSize;" +
                "uniform vec4 uCartesianSunPos3D;" +
                "uniform vec4 uNextCartesianSunPos3D;" +
                "attribute vec2 aTexCoordinate;" +
                "varying vec2 vTexCoordinate;" +
                "void main() {" +
                "  vec4 pos = uMVPMatrix * uCartesianSunPos3D;" +
                "  vec4 nextPos = uMVPMatrix * uNextCartesianSunPos3D;" +
                "  vec2 screenDir = ((nextPos.xyz / nextPos.w).xy * 0.5 + 0.5) * uViewportSize - " +
                        "((pos.xyz / pos.w).xy * 0.5 + 0.5) * uViewportSize;" +
                "  gl_Position = pos + vec4(aVertexPosition.xy, 0., 0.);" +
                "  float gradient = -atan(screenDir.y / screenDir.x);" +
                "  float aSin = sin(gradient);" +
                "  float aCos = cos(gradient);" +
                "  vTexCoordinate = mat2(aCos, -aSin, aSin, aCos) * (aTexCoordinate - 0.5) + 0.5;" +
                "}",
        "precision mediump float;" +
                "uniform vec4 uColor;" +
                "uniform sampler2D uTexture;" +
                "varying vec2 vTexCoordinate;" +
                "void main() {" +
                "  gl_FragColor = (uColor * texture2D(uTexture, vTexCoordinate));" +
                "}");
        // Corner i gets texture coordinate i, so the top-left vertex (-0.5, 0.5) maps to (0, 0)
        // and the bottom-right vertex maps to (1, 1).
        texCoordBuffer.put(new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f}).position(0);

        // VERTICES.length * Short.SIZE / 8 = 8 * 16 / 8 = 16 bytes, enough for the six 2-byte
        // indices.
        ByteBuffer ibb = ByteBuffer.allocateDirect(VERTICES.length * Short.SIZE / 8);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(INDICES);
        indexBuffer.position(0);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size comes from a dimension resource in pixels; the dim paint below derives its
        // size from this one.
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.ar3d_time_text_size));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.unicaone_regular));
        textPaint.setTextAlign(Paint.Align.CENTER);

        dimTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Three quarters of the main size, for example 40 px gives 30 px.
        dimTextPaint.setTextSize(textPaint.getTextSize() * 0.75f);
        // Alpha 180 of 255 keeps white text at about 71% opacity.
        dimTextPaint.setColor(Color.argb(180, 255, 255, 255));
        dimTextPaint.setTypeface(textPaint.getTypeface());
        dimTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void draw(float[] mvpMatrix) {
        float intensity = 1;
        float textColor[] = {intensity, intensity, intensity, 1};
        // With intensity 1, uColor is opaque white, so the fragment shader passes the texture
        // colour through unchanged.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(programId, "uColor"), 1, textColor, 0);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uMVPMatrix"), 1, false, mvpMatrix, 0);

        GLES20.glUniform2f(GLES20.glGetUniformLocation(programId, "uViewportSize"),
                viewportWidth, viewportHeight);

        int mTexCoordLoc = GLES20.glGetAttribLocation(programId, "aTexCoordinate");
        // GL reads from the buffer's current position, so it is rewound before each attribute
        // upload.
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);

        // Only the locations are stored here; the sun-position values for these uniforms are not
        // set in this method.
        sunPosLocation = GLES20.glGetUniformLocation(programId, "uCartesianSunPos3D");
        nextSunPosLocation = GLES20.glGetUniformLocation(programId, "uNextCartesianSunPos3D");
    }

    /**
     * Starts the label part of a frame: makes this program current, so that draw and the layers'
     * uniforms go to it rather than to the line program used before.
     */
    public void prepare() {
        useProgram();
    }

    /**
     * Both values feed uViewportSize, which scales normalized coordinates to pixels so the label's
     * angle matches the screen's aspect ratio.
     */
    public void setViewportSize(float width, float height) {
        viewportWidth = width;
        viewportHeight = height;
    }

}
