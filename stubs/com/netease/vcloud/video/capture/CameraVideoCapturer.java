/*
 * Stand-in for the camera of NetEase's vcloud capture library: a device, not rebuilt here. Once
 * started it delivers frames at the asked rate to the CapturerObserver on its own thread (a texture
 * when made for texture use, NV21 byte buffers otherwise), reports the first frame, switches between
 * the back and the front camera, and keeps the zoom, flash, focus and exposure state. Only the back
 * camera has a flash.
 */
package com.netease.vcloud.video.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.netease.vcloud.video.AbstractLog;

/**
 * Imitates a camera capturer with no device behind it: startCapture starts one thread that, while
 * capturing stays set, hands the CapturerObserver a frame each framerate period, either the
 * SurfaceTexture built on a texture it generates or an NV21 buffer from a rotating pool of
 * callbackBufferNum buffers, and reports the first frame after it. stopCapture clears the flag,
 * interrupts that thread and waits up to two seconds for it, then reports the stop. Zoom and
 * exposure are clamped into fixed ranges, and the front camera refuses the flash.
 */
public class CameraVideoCapturer {

    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    public interface AreaFocusCallback {
        void onAreaFocus(boolean success);
    }

    /** Flash results: 0 done, 2 this camera has no flash. */
    public static final int FLASH_OK = 0;
    public static final int FLASH_NOT_SUPPORTED = 2;
    public static final int MAX_ZOOM = 30;
    public static final int MIN_EXPOSURE = -4;
    public static final int MAX_EXPOSURE = 4;

    public final CameraEventsHandler eventsHandler;
    public final boolean textureMode;
    public volatile boolean frontCamera;
    public Context context;
    public CapturerObserver observer;
    public int callbackBufferNum = 3;
    public boolean supportedSizeRatio;

    public volatile CaptureConfig config;
    public volatile boolean capturing;
    public Thread captureThread;
    public SurfaceTexture cameraTexture;
    public int textureId;
    public byte[][] buffers;
    public long frameCount;

    public int zoom;
    public boolean flashOn;
    public boolean autoFocus = true;
    public int focusCount;
    public float focusAreaX;
    public float focusAreaY;
    public int focusAreaSize;
    public AreaFocusCallback areaFocusCallback;
    public int exposureCompensation;

    public CameraVideoCapturer(boolean frontCamera, CameraEventsHandler eventsHandler, boolean textureMode) {
        this.frontCamera = frontCamera;
        this.eventsHandler = eventsHandler;
        this.textureMode = textureMode;
    }

    public void setCallbackBufferNum(int num) {
        callbackBufferNum = num;
    }

    public void setSupportedSizeRatio(boolean supported) {
        supportedSizeRatio = supported;
    }

    public void initialize(Context context, CapturerObserver observer, EGLContext sharedContext) {
        this.context = context;
        this.observer = observer;
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        config = new CaptureConfig(width, height, framerate);
        if (capturing) {
            return;
        }
        capturing = true;
        frameCount = 0;
        eventsHandler.onCameraOpening(frontCamera ? 1 : 0);
        captureThread = new Thread(this::deliverFrames, "CameraCaptureThread");
        captureThread.start();
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        config = new CaptureConfig(width, height, framerate);
        observer.onOutputFormatRequest(width, height, framerate);
    }

    public void stopCapture() throws InterruptedException {
        Thread thread;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            thread = captureThread;
            captureThread = null;
        }
        if (thread != Thread.currentThread()) {
            thread.interrupt();
            thread.join(2000);
        }
        observer.onCapturerStopped();
        eventsHandler.onCameraClosed();
    }

    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public SurfaceTexture getCameraTexture() {
        return cameraTexture;
    }

    /** Switches on the capture thread; the handler hears of it from there. */
    public void switchCamera(CameraSwitchHandler handler) {
        if (!capturing) {
            handler.onCameraSwitchError("camera not started");
            return;
        }
        frontCamera = !frontCamera;
        flashOn = false;
        zoom = 0;
        final boolean front = frontCamera;
        new Thread(() -> handler.onCameraSwitchDone(front), "CameraSwitchThread").start();
    }

    public void setZoom(int zoom) {
        this.zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
    }

    public int getCurrentZoom() {
        return zoom;
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public int setFlash(boolean on) {
        if (frontCamera) {
            return FLASH_NOT_SUPPORTED;
        }
        flashOn = on;
        return FLASH_OK;
    }

    public void setFocus() {
        focusCount++;
    }

    public void setAutoFocus(boolean on) {
        autoFocus = on;
    }

    public void setFocusAreaCallback(AreaFocusCallback callback) {
        areaFocusCallback = callback;
    }

    public void setFocusArea(float x, float y, int size) {
        focusAreaX = x;
        focusAreaY = y;
        focusAreaSize = size;
        if (areaFocusCallback != null) {
            areaFocusCallback.onAreaFocus(true);
        }
    }

    public void setExposureCompensation(int compensation) {
        exposureCompensation = Math.max(MIN_EXPOSURE, Math.min(MAX_EXPOSURE, compensation));
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public int getMaxExposureCompensation() {
        return MAX_EXPOSURE;
    }

    public int getMinExposureCompensation() {
        return MIN_EXPOSURE;
    }

    private void deliverFrames() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        cameraTexture = new SurfaceTexture(textureId);
        observer.onCapturerStarted(true);
        AbstractLog.v("CameraVideoCapturer", "capture started, front: " + frontCamera);
        long next = System.nanoTime();
        while (capturing) {
            CaptureConfig current = config;
            int orientation = frontCamera ? 270 : 90;
            int cameraFacing = frontCamera ? 1 : 0;
            boolean isPortrait = context == null || context.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE;
            long captureTimeMs = System.currentTimeMillis();
            if (textureMode) {
                observer.onTextureFrameCaptured(textureId, cameraTexture, current.height, current.width,
                        orientation, cameraFacing, isPortrait, captureTimeMs);
            } else {
                observer.onByteBufferFrameCaptured(ImageFormat.NV21, nextBuffer(current), current,
                        orientation, cameraFacing, isPortrait, captureTimeMs);
            }
            if (++frameCount == 1) {
                eventsHandler.onFirstFrameAvailable();
            }
            next += 1_000_000_000L / Math.max(1, current.framerate);
            long sleepNanos = next - System.nanoTime();
            try {
                if (sleepNanos > 0) {
                    Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        cameraTexture.release();
    }

    /** An NV21 frame: a grey ramp that moves with each frame, with neutral chroma. */
    private byte[] nextBuffer(CaptureConfig current) {
        int size = current.width * current.height * 3 / 2;
        if (buffers == null || buffers.length != callbackBufferNum || buffers[0].length != size) {
            buffers = new byte[callbackBufferNum][size];
        }
        byte[] buffer = buffers[(int) (frameCount % callbackBufferNum)];
        int lumaSize = current.width * current.height;
        for (int i = 0; i < lumaSize; i++) {
            buffer[i] = (byte) ((i % current.width + frameCount) & 0xff);
        }
        java.util.Arrays.fill(buffer, lumaSize, size, (byte) 128);
        return buffer;
    }
}
