/*
 * Sets up an offscreen EGL14 context on the calling thread. start initializes the default display,
 * takes the first config that matches configAttributes, and creates an OpenGL ES 2 context that
 * shares with config.sharedContext when one is given. It then creates a pbuffer surface and makes
 * the context and surface current. The pbuffer size comes from the width and height that setup
 * stored earlier, so setup has to run before start. release detaches and destroys everything, then
 * nulls the fields, so a second release does nothing.
 */
package app.transcoding.impl.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;

import com.netease.transcoding.util.LogUtil;

/**
 * The renderer on EGL14. Its context becomes the current one of the calling thread, so that
 * EGL14.eglGetCurrentContext() there shares it.
 */
public class GlRenderer extends Renderer {

    /** Optional context to share textures with. */
    public static class GlConfig {
        /**
         * When this is left null, or config itself is null, start shares with EGL_NO_CONTEXT.
         */
        public EGLContext sharedContext;
    }

    public GlConfig config;
    /**
     * start sets this and release clears it; release tests it for null to decide whether there is
     * anything to tear down.
     */
    public EGLDisplay display;
    public EGLContext context;
    public EGLSurface surface;

    public GlRenderer(GlConfig config, int[] attributes) {
        super(attributes);
        this.config = config;
    }

    /**
     * EGL14 is available only from API level 17 (JELLY_BEAN_MR1), so this is the check for whether
     * the renderer can be used at all.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    @Override
    public void start() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config; configs[0] is used for both the context and the
        // pbuffer surface.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0);
        EGLContext shared = config != null && config.sharedContext != null ? config.sharedContext : EGL14.EGL_NO_CONTEXT;
        // A client version of 2 requests an OpenGL ES 2.0 context.
        context = EGL14.eglCreateContext(display, configs[0], shared,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The size comes from pbufferAttributes, i.e. the width and height from setup; both are 0
        // if setup was never called.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0], pbufferAttributes(), 0);
        // A failure is only logged with the EGL error code, and start still returns normally.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            LogUtil.instance().w("GlRenderer", "eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    @Override
    public void release() {
        if (display != null) {
            // Unbinding first means the surface and context are destroyed now; EGL defers
            // destroying a context while it is still current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        display = null;
        context = null;
        surface = null;
    }
}
