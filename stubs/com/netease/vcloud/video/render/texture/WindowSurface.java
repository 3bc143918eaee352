/*
 * Stand-in for the EGL window surface helper of NetEase's vcloud video library, which is not
 * available here: a plain EGL14 window surface on a Surface (an encoder's input, for example).
 */
package com.netease.vcloud.video.render.texture;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public class WindowSurface {
    public EglCore eglCore;
    public EGLSurface eglSurface;
    public Surface surface;
    public boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        createEglSurface();
    }

    private void createEglSurface() {
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    public void releaseEglSurface() {
        if (eglSurface != null) {
            EGL14.eglDestroySurface(eglCore.display, eglSurface);
            eglSurface = null;
        }
    }

    public void release() {
        releaseEglSurface();
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }

    /** Makes the EGL surface anew on another core, for the same Surface. */
    public void recreate(EglCore newEglCore) {
        eglCore = newEglCore;
        createEglSurface();
    }
}
