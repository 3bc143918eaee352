/*
 * Draws an external OES texture, such as a decoder frame, into a chosen framebuffer using a small
 * GLES 2 program. init compiles the program and stores its attribute and uniform locations in
 * programInfo. It also builds the vertex, texture-coordinate and matrix buffers, and it must run
 * with a GL context current before drawToFramebuffer is called. Each draw binds the texture to
 * unit 0, uploads the buffers and draws four vertices as a triangle strip. The texture matrix
 * stays the identity, so texture coordinates reach the sampler unchanged.
 */
package app.transcoding.impl.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws an external (OES) texture, as a decoder's SurfaceTexture holds it, into a framebuffer.
 */
public class OesFilter {
    /**
     * uMatrix transforms only the texture coordinates; vertex positions pass straight through to
     * gl_Position.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTextureCoord = (uMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * The extension directive and samplerExternalOES let this shader sample a
     * GL_TEXTURE_EXTERNAL_OES texture, which a plain sampler2D cannot read.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * Program id plus the attribute and uniform locations, looked up once in init and reused by
     * every draw.
     */
    public static class ProgramInfo {
        public int programId;
        public int positionHandle;
        public int textureCoordHandle;
        public int matrixHandle;
        public int textureHandle;
    }

    public ProgramInfo programInfo;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    /**
     * Holds the 4x4 identity that init builds; it is uploaded to uMatrix on every draw.
     */
    public FloatBuffer matrixBuffer;

    public void init() {
        programInfo = new ProgramInfo();
        programInfo.programId = FrameInfoReader.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        programInfo.positionHandle = GLES20.glGetAttribLocation(programInfo.programId, "aPosition");
        programInfo.textureCoordHandle = GLES20.glGetAttribLocation(programInfo.programId, "aTextureCoord");
        programInfo.matrixHandle = GLES20.glGetUniformLocation(programInfo.programId, "uMatrix");
        programInfo.textureHandle = GLES20.glGetUniformLocation(programInfo.programId, "sTexture");
        vertexBuffer = FrameInfoReader.asBuffer(FrameInfoReader.VERTICES);
        texCoordBuffer = FrameInfoReader.asBuffer(FrameInfoReader.TEXTURE_COORDS);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        matrixBuffer = FrameInfoReader.asBuffer(identity);
    }

    /**
     * Renders oesTexture into framebuffer at width x height, then unbinds the external texture and
     * rebinds framebuffer 0, so later GL calls do not draw into framebuffer by accident.
     */
    public void drawToFramebuffer(int framebuffer, int oesTexture, int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programInfo.programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        // sTexture reads from texture unit 0, which is the unit made active just above.
        GLES20.glUniform1i(programInfo.textureHandle, 0);
        // Each buffer's position is reset before it is handed to GL, because GL reads from the
        // buffer's current position.
        matrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(programInfo.matrixHandle, 1, false, matrixBuffer);
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(programInfo.positionHandle);
        // Two floats per vertex, tightly packed (stride 0); the texture coordinates use the same
        // layout.
        GLES20.glVertexAttribPointer(programInfo.positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        texCoordBuffer.position(0);
        GLES20.glEnableVertexAttribArray(programInfo.textureCoordHandle);
        GLES20.glVertexAttribPointer(programInfo.textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        // Four vertices as a triangle strip form two triangles, i.e. one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(programInfo.positionHandle);
        GLES20.glDisableVertexAttribArray(programInfo.textureCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
