/*
 * Base for label layers that each keep a set of GL textures holding square label bitmaps and draw
 * each texture as a quad. The quad's corners live in a vertex buffer that updateVertices rescales
 * from the subclass's getSize() and the viewport, and that call also re-runs loadTextures. draw
 * sets up the vertex attribute and the texture unit, then lets drawContent issue one drawSegment
 * per label. Each drawSegment passes the label's position and a second position to the shader as
 * uniforms.
 */
package com.syrovik.sunnytrack.ui.ar3d.sunlabel;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.syrovik.sunnytrack.model.Vector3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class TextureLayer {

    private final FloatBuffer vertexBuffer;

    SunLabelRenderer renderer;

    TextureLayer(SunLabelRenderer renderer) {
        this.renderer = renderer;
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order. It holds the renderer's VERTICES until updateVertices replaces them.
        ByteBuffer buffer = ByteBuffer.allocateDirect(SunLabelRenderer.VERTICES.length * Float.BYTES);
        buffer.order(ByteOrder.nativeOrder());
        vertexBuffer = buffer.asFloatBuffer();
        vertexBuffer.put(SunLabelRenderer.VERTICES);
        ((Buffer) vertexBuffer).position(0);
    }

    // Smallest power of two, starting at 64, that is not below num
    static int nextPowerOfTwo(int num) {
        // For example, 150 goes 64, 128, 256, and any value up to 64 returns 64.
        int val = 64;
        while (val < num)
            val *= 2;
        return val;
    }

    void uploadBitmap(Bitmap bitmap, int textureId, boolean fullUpload) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // A full upload allocates storage at the bitmap's size. A partial one writes at origin 0,
        // 0 into storage that must already be at least that size.
        if (fullUpload) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
    }

    public final void draw() {

        int positionHandle = GLES20.glGetAttribLocation(renderer.getProgramId(), "aVertexPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Each corner is two floats, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int uTexture = GLES20.glGetUniformLocation(renderer.getProgramId(), "uTexture");
        // The sampler is pointed at unit 0, the unit made active above, so the binds in
        // drawSegment land on it.
        GLES20.glUniform1i(uTexture, 0);

        drawContent();

        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    void drawSegment(Vector3 from, Vector3 to, int textureId) {
        GLES20.glUniform4f(renderer.sunPosLocation, from.x, from.y, from.z, 1);
        GLES20.glUniform4f(renderer.nextSunPosLocation, to.x, to.y, to.z, 1);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, SunLabelRenderer.INDICES.length, GLES20.GL_UNSIGNED_SHORT, renderer.indexBuffer);
    }

    abstract int getSize();

    abstract void drawContent();

    /**
     * Each half-extent is getSize() divided by the viewport dimension, so 256 / 1080 gives about
     * 0.237. The corners go top-left, bottom-left, bottom-right, top-right.
     */
    public void updateVertices(float w, float h) {
        float screenPixels = getSize();
        float scaledTextureWidth = screenPixels / w;
        float scaledTextureHeight = screenPixels / h;

        float[] vertices = new float[8];

        vertices[0] = -scaledTextureWidth;
        vertices[1] = scaledTextureHeight;

        vertices[2] = -scaledTextureWidth;
        vertices[3] = -scaledTextureHeight;

        vertices[4] = scaledTextureWidth;
        vertices[5] = -scaledTextureHeight;

        vertices[6] = scaledTextureWidth;
        vertices[7] = scaledTextureHeight;

        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // Textures are re-rendered on every call.
        loadTextures();
    }

    abstract void loadTextures();
}
