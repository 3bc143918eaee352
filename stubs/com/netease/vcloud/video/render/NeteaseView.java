/*
 * Stand-in for NetEase's vcloud render view, which is not available here. It is a SurfaceView, so
 * callers can use its holder; the GL renderer behind it is not rebuilt. draw counts the frames it is
 * given so that getRenderFps() is measured, not fixed.
 */
package com.netease.vcloud.video.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayDeque;

public class NeteaseView extends SurfaceView {

    public boolean useTexture;
    public boolean fullScreen = true;
    public boolean initialized;
    public int videoWidth;
    public int videoHeight;
    public int drawnFrames;
    public int lastTextureId;
    /** Times (System.nanoTime) of the frames drawn within the last second. */
    public final ArrayDeque<Long> frameTimes = new ArrayDeque<>();

    public NeteaseView(Context context) {
        super(context);
    }

    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseTexture() {
        useTexture = true;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void init(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        initialized = true;
    }

    public void draw(int textureId, float[] transformMatrix, int width, int height) {
        long now = System.nanoTime();
        synchronized (frameTimes) {
            lastTextureId = textureId;
            drawnFrames++;
            frameTimes.addLast(now);
            while (now - frameTimes.peekFirst() > 1_000_000_000L) {
                frameTimes.removeFirst();
            }
        }
    }

    /** Frames per second over the last second of draws; 0 before two frames were drawn. */
    public float getRenderFps() {
        synchronized (frameTimes) {
            if (frameTimes.size() < 2) {
                return 0;
            }
            return (frameTimes.size() - 1) * 1e9f / (frameTimes.peekLast() - frameTimes.peekFirst());
        }
    }

    public void unInit() {
        initialized = false;
        synchronized (frameTimes) {
            frameTimes.clear();
        }
    }
}
