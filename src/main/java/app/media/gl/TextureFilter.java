/*
 * Builds, on the thread's current GL context, an RGBA texture attached as the colour of a
 * framebuffer, and a program that samples a 2D texture onto the full-viewport quad from
 * FrameInfoReader. init creates these and keeps the program and its attribute and uniform
 * locations in handles by name. release deletes the GL objects and zeroes the fields, so init can
 * run again.
 */
package app.media.gl;

import android.opengl.GLES20;

import app.transcoding.impl.render.FrameInfoReader;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * An offscreen framebuffer with a 2D texture program, used to read a preview frame back as RGBA.
 */
public class TextureFilter {
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n"
                    + "attribute vec4 inputTextureCoordinate;\n"
                    + "varying vec2 textureCoordinate;\n"
                    + "void main() {\n"
                    + "    gl_Position = position;\n"
                    + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 textureCoordinate;\n"
                    + "uniform sampler2D inputImageTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                    + "}\n";

    public int width;
    public int height;
    public int framebuffer;
    public int texture;
    public byte[] pixels;
    /**
     * Keys are "program" and the shader variable names. Values are GL ids or locations, with -1
     * for a variable the linked program does not expose.
     */
    public final Map<String, Integer> handles = new HashMap<>();
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureCoordBuffer;

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data only allocates width × height RGBA storage, which the framebuffer renders
        // into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // Both are unbound again, so later drawing goes to the default framebuffer and no texture
        // stays bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        int program = FrameInfoReader.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        handles.put("program", program);
        handles.put("position", GLES20.glGetAttribLocation(program, "position"));
        handles.put("inputTextureCoordinate", GLES20.glGetAttribLocation(program, "inputTextureCoordinate"));
        handles.put("inputImageTexture", GLES20.glGetUniformLocation(program, "inputImageTexture"));
        vertexBuffer = FrameInfoReader.asBuffer(FrameInfoReader.VERTICES);
        textureCoordBuffer = FrameInfoReader.asBuffer(FrameInfoReader.TEXTURE_COORDS);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        // The program is deleted only if init ran. Clearing handles then keeps a second release
        // from deleting it again.
        if (handles.containsKey("program")) {
            GLES20.glDeleteProgram(handles.get("program"));
        }
        handles.clear();
        // Zeroed ids make a repeated release pass 0 to the delete calls, which GL ignores.
        framebuffer = 0;
        texture = 0;
        pixels = null;
        width = 0;
        height = 0;
    }
}
