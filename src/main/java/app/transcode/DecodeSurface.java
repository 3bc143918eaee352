/*
 * Receives decoded video on a Surface backed by an external-texture SurfaceTexture and copies each
 * frame into a framebuffer held in the frames list. init must run first, creating the renderer,
 * texture, SurfaceTexture and Surface in that order. The decoder renders into surface;
 * onFrameAvailable raises frameAvailable under frameLock, and nextFrame waits for that flag,
 * latches the image and draws it into frames[frameIndex]. frameLock is shared between the producer
 * callback and the consumer, and it also guards renderer setup and release.
 */
package app.transcode;

import app.transcoding.impl.render.FallbackRenderer;
import app.transcoding.impl.render.FrameInfoReader;
import app.transcoding.impl.render.GlRenderer;
import app.transcoding.impl.render.OesFilter;
import app.transcoding.impl.render.Renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.netease.transcoding.util.LogUtil;

import java.util.List;

/**
 * 解码
 */

public class DecodeSurface implements SurfaceTexture.OnFrameAvailableListener {
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public OesFilter glFilter;
    public Renderer renderer;
    public int width, height;

    public int textureId = 10;

    /**
     * texture and framebuffer are GL object names deleted by releaseFrames, and transformMatrix is
     * replaced on each nextFrame.
     */
    public static class Frame {
        public int texture;
        public int framebuffer;
        public float[] transformMatrix;
    }

    public boolean frameAvailable;
    public final Object frameLock = new Object();
    public List<Frame> frames;
    public int frameIndex = 0;

    public DecodeSurface() { }

    /**
     * The texture must exist before the SurfaceTexture that binds to it, and the listener is
     * attached before the Surface is created, so a frame rendered into surface triggers
     * onFrameAvailable.
     */
    public void init(int width, int height) {
        LogUtil.instance().i("DecodeSurface", "init width: " + width + "  height: " + height);
        this.width = width;
        this.height = height;
        initRenderer(width, height);
        textureId = FrameInfoReader.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        glFilter = new OesFilter();
        glFilter.init();
    }

    /**
     * Each field is nulled after its release, and releaseFrames and releaseRenderer check for
     * null, so a second call skips objects that are already freed.
     */
    public void release() {
        LogUtil.instance().i("DecodeSurface", "release");
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (glFilter != null) {
            if (glFilter.programInfo != null) {
                GLES20.glDeleteProgram(glFilter.programInfo.programId);
                glFilter.programInfo = null;
            }
            glFilter.vertexBuffer = null;
            glFilter.texCoordBuffer = null;
            glFilter.matrixBuffer = null;
            glFilter = null;
        }
        releaseFrames();
        releaseRenderer();
        width = 0;
        height = 0;
    }

    /**
     * Each wait lasts at most 2.5 s, and waking without the flag set throws instead of looping.
     * The flag is cleared inside the lock so the next callback is accepted. updateTexImage runs on
     * the caller's thread, which must own the GL context. frameIndex only grows, so frames needs
     * an entry for every frame consumed since the last releaseFrames.
     */
    public Frame nextFrame() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(2500);
                    if (!frameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            frameAvailable = false;
        }

        // Latch the data.
        surfaceTexture.updateTexImage();
        float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        Frame frame = frames.get(frameIndex);
        glFilter.drawToFramebuffer(frame.framebuffer, textureId, width, height);
        frame.transformMatrix = matrix;
        ++frameIndex;
        return frame;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    public final void initRenderer(int width, int height) {
        synchronized (frameLock) {
            // Uses GlRenderer when it reports support and otherwise FallbackRenderer, and it sets
            // up and starts the renderer under frameLock so this cannot overlap releaseRenderer.
            renderer = GlRenderer.isSupported() ? new GlRenderer(null, Renderer.attributes) : new FallbackRenderer(null, Renderer.attributes);
            renderer.setup(width, height);
            renderer.start();
        }
    }


    public final void releaseRenderer() {
        synchronized (frameLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }
    }

    /**
     * Deletes each frame's framebuffer and texture one name at a time, then drops the list and
     * resets frameIndex so numbering restarts at 0.
     */
    public final void releaseFrames() {
        frameIndex = 0;
        if (frames != null) {
            for (Frame frame : frames) {
                int[] buffers = new int[1];
                buffers[0] = frame.framebuffer;
                GLES20.glDeleteFramebuffers(1, buffers, 0);
                buffers[0] = frame.texture;
                GLES20.glDeleteTextures(1, buffers, 0);
            }
            frames.clear();
            frames = null;
        }
    }
}
