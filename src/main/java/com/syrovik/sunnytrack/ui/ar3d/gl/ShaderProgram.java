/*
 * Compiles a vertex and a fragment GLSL source and links them into one GL program, whose id the
 * object keeps for useProgram and getProgramId. Construction therefore makes GL calls and needs a
 * current GL context on the calling thread. A failure at any step yields the id 0 rather than an
 * exception.
 */
package com.syrovik.sunnytrack.ui.ar3d.gl;

import static android.opengl.GLES20.*;

public class ShaderProgram {
    protected int programId;

    public ShaderProgram(String vertexShader, String fragmentShader){
        int vertexShaderId = compileVertexShader(vertexShader);
        int fragmentShaderId = compileFragmentShader(fragmentShader);

        // programId ends as 0 when glCreateProgram fails or linking fails, so callers must check
        // getProgramId to detect a bad shader.
        programId = linkProgram(vertexShaderId, fragmentShaderId);
    }

    public int getProgramId(){
        return programId;
    }

    public void useProgram(){
        glUseProgram(programId);
    }

    private static int compileFragmentShader(String shaderCode) {
        return compileShader(GL_FRAGMENT_SHADER, shaderCode);
    }

    private static int compileShader(int type, String shaderCode) {
        final int shaderId = glCreateShader(type);

        // glCreateShader returns 0 on error; that 0 is passed on unchanged as the failure value.
        if (shaderId == 0) {
            return 0;
        }

        glShaderSource(shaderId, shaderCode);
        glCompileShader(shaderId);

        // glGetShaderiv writes its result into an array, so a one-element array serves as the
        // output slot.
        final int[] compileStatus = new int[1];
        glGetShaderiv(shaderId, GL_COMPILE_STATUS, compileStatus, 0);

        // A zero status means compilation failed; the shader object is deleted so it is not left
        // behind, and 0 is returned without reading the info log.
        if (compileStatus[0] == 0) {
            glDeleteShader(shaderId);
            return 0;
        }

        return shaderId;
    }

    private static int compileVertexShader(String shaderCode) {
        return compileShader(GL_VERTEX_SHADER, shaderCode);
    }

    private static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        final int programId = glCreateProgram();

        if (programId == 0) {
            return 0;
        }

        glAttachShader(programId, vertexShaderId);
        glAttachShader(programId, fragmentShaderId);
        glLinkProgram(programId);

        final int[] linkStatus = new int[1];
        glGetProgramiv(programId, GL_LINK_STATUS, linkStatus, 0);

        // As with compilation, a failed link deletes the program object and reports 0.
        if (linkStatus[0] == 0) {
            glDeleteProgram(programId);
            return 0;
        }

        return programId;
    }
}
