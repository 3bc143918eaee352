/*
 * Turns GL textures into an encoded video file through a VideoEncoder feeding a Muxer. The caller
 * sets width, height, bitRate and frameRate, then calls start() on a thread with a current EGL
 * context, which the new EglCore shares so that textures made on that context can be drawn.
 * drawFrame drains pending encoder output, draws the texture onto the encoder's input surface,
 * stamps it and swaps buffers. stop does a final drain and releases everything, with eglCore last.
 */
package app.transcode;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import app.media.encoder.Muxer;
import app.media.encoder.VideoEncoder;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.render.texture.EglCore;
import com.netease.vcloud.video.render.texture.FullFrameRect;
import com.netease.vcloud.video.render.texture.Texture2dProgram;
import com.netease.vcloud.video.render.texture.WindowSurface;

import java.io.IOException;

/**
 * 编码与封装
 */

public class EncodeAndMuxer {
    public String outputPath;
    public int width;
    public int height;
    public int bitRate;
    public int frameRate;
    public boolean withAudio;
    public FullFrameRect frameRect;
    public WindowSurface windowSurface;
    public EglCore eglCore;
    public VideoEncoder encoder;
    public Muxer muxer;

    public EncodeAndMuxer(final String outputPath, final boolean withAudio) {
        this.outputPath = outputPath;
        this.withAudio = withAudio;
    }

    public void start() {
        LogUtil.instance().i("EncodeAndMuxer", "start");
        // The current context is captured before any new surface is made current, so the encoder
        // context shares objects with the caller's context.
        EGLContext shareContext = EGL14.eglGetCurrentContext();
        try {
            muxer = new Muxer(outputPath, withAudio);
            encoder = new VideoEncoder(width, height, bitRate, frameRate, muxer);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // flag 1: recordable surface
        eglCore = new EglCore(shareContext, 1);
        // The window surface wraps the encoder's input surface and is made current, so later GL
        // draws on this thread go into the encoder.
        windowSurface = new WindowSurface(eglCore, encoder.surface, true);
        windowSurface.makeCurrent();
        frameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
    }

    public void drawFrame(int textureId, float[] transformMatrix, long timestampNanos) {
        // A null matrix is replaced by a new 16-element array that is all zeros.
        if (transformMatrix == null) {
            transformMatrix = new float[16];
        }

        // Record the frame.
        if (timestampNanos == 0) {
            // A zero timestamp skips the frame entirely: nothing is drained, drawn or swapped.
            LogUtil.instance().w("EncodeAndMuxer", "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }

        try {
            // Pending output is drained before each new frame is submitted. Failures here are only
            // printed, so drawing goes on.
            encoder.drain(false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            GLES20.glViewport(0, 0, width, height);
            // The class-level lock serialises frameRect drawing across every instance.
            synchronized (EncodeAndMuxer.class) {
                frameRect.drawFrame(textureId, transformMatrix);
            }
            // The argument is multiplied by 1000 before it is set as the presentation time, so
            // 33333 becomes 33333000.
            windowSurface.setPresentationTime(timestampNanos * 1000);
            windowSurface.swapBuffers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A drain failure is printed, and the releases still run. encoder is released without a null
     * check, so start must have succeeded; the EGL surface and program go before eglCore, which
     * they were created on.
     */
    public void stop() {
        try {
            LogUtil.instance().i("EncodeAndMuxer", "stop");
            encoder.drain(true, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        encoder.release();
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (frameRect != null) {
            frameRect.release(false);
            frameRect = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }
}
