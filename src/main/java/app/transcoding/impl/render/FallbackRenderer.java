/*
 * Makes an offscreen OpenGL ES 2 context on EGL10. start picks a config matching the base class's
 * configAttributes, shares textures with config.sharedContext when one is set, and makes a pbuffer
 * surface current on the calling thread. release unbinds and destroys them.
 */
package app.transcoding.impl.render;

import com.netease.transcoding.util.LogUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The renderer on EGL10, for systems without EGL14.
 */
public class FallbackRenderer extends Renderer {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** Optional context to share textures with. */
    public static class EglConfig {
        public EGLContext sharedContext;
    }

    public EglConfig config;
    public EGL10 egl;
    public EGLDisplay display;
    public EGLContext context;
    public EGLSurface surface;

    public FallbackRenderer(EglConfig config, int[] attributes) {
        super(attributes);
        this.config = config;
    }

    @Override
    public void start() {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching config is asked for and used.
        egl.eglChooseConfig(display, configAttributes, configs, 1, new int[1]);
        EGLContext shared = config != null && config.sharedContext != null ? config.sharedContext : EGL10.EGL_NO_CONTEXT;
        context = egl.eglCreateContext(display, configs[0], shared,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        surface = egl.eglCreatePbufferSurface(display, configs[0], pbufferAttributes());
        // A failure is only logged, and start returns either way.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            LogUtil.instance().w("FallbackRenderer", "eglMakeCurrent failed: " + egl.eglGetError());
        }
    }

    @Override
    public void release() {
        if (egl != null && display != null) {
            // Unbinding first ensures the surface and context are not current when they are
            // destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
        // With display null, a second release skips the EGL calls.
        display = null;
        context = null;
        surface = null;
    }
}
