package app.transcoding.impl.render;

import android.opengl.EGL14;

/**
 * An offscreen EGL context of a given size, made current on the thread that starts it, so that
 * the decoder's frames can be drawn into framebuffers there.
 */
public abstract class Renderer {
    /** EGL config attributes: RGBA8888, OpenGL ES 2, pbuffer surfaces. */
    public static final int[] attributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    public final int[] configAttributes;
    public int width;
    public int height;

    protected Renderer(int[] configAttributes) {
        this.configAttributes = configAttributes;
    }

    public void setup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Creates the context and its pbuffer surface and makes them current on this thread. */
    public abstract void start();

    public abstract void release();

    protected int[] pbufferAttributes() {
        return new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
    }
}
