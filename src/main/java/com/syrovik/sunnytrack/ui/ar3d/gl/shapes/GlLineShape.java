/*
 * Base for the line shapes: subclasses fill vertices with flat x, y, z triples and call
 * uploadVertices, which copies them into a native-order direct buffer. draw then binds that buffer
 * to vPosition, sets vColor and uMVPMatrix, and issues one glDrawArrays call in drawMode. draw
 * does not call glUseProgram, so the program must already be in use, and all of this must run on
 * the GL thread.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl.shapes;

import android.opengl.GLES20;

import com.syrovik.sunnytrack.util.ViewUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

abstract class GlLineShape {
    private final float lineWidth;
    private final int programHandle;

    private FloatBuffer vertexBuffer;
    private int vertexCount;
    private float color[];

    /**
     * Subclasses switch this to GL_LINES for separate segments or to GL_LINE_LOOP for closed
     * rings.
     */
    int drawMode = GLES20.GL_LINE_STRIP;
    float vertices[];

    GlLineShape(ShapeProgram program, int color, float lineWidth) {
        this.programHandle = program.getProgramId();
        setColor(color);
        this.lineWidth = lineWidth;
    }

    void uploadVertices() {
        // A direct buffer in native byte order lets GL read the floats straight from memory.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4); // 4 bytes per float
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // For example, TickRing's 2160 floats give 720 vertices; an empty array gives 0, and draw
        // then renders nothing.
        vertexCount = vertices.length / 3; // 3 is used because we have X, Y & Z
    }

    public void draw(float[] mvpMatrix) {
        int mPositionHandle = GLES20.glGetAttribLocation(programHandle, "vPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // The stride of 12 bytes is three 4-byte floats per vertex, matching the packing in
        // vertices.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

        int mColorHandle = GLES20.glGetUniformLocation(programHandle, "vColor");
        // glUniform4fv with count 1 reads four floats, so the color array must hold at least four.
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glLineWidth(lineWidth);

        GLES20.glDrawArrays(drawMode, 0, vertexCount);
        // The attribute array is disabled after drawing so its state does not carry into the next
        // shape's draw.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }

    public void setColor(int color) {
        this.color = ViewUtils.colorToFloats(color);
    }
}
