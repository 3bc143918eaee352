/*
 * Stand-in for the full-screen quad helper of NetEase's vcloud video library, which is not
 * available here: draws a texture over the whole viewport with its Texture2dProgram.
 */
package com.netease.vcloud.video.render.texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullFrameRect {
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public Texture2dProgram program;
    public final FloatBuffer vertexBuffer = asBuffer(VERTICES);
    public final FloatBuffer textureCoordBuffer = asBuffer(TEXTURE_COORDS);

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    private static FloatBuffer asBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(texMatrix, vertexBuffer, textureCoordBuffer, textureId);
    }

    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}
