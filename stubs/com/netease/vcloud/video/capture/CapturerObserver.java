/*
 * Stand-in for the frame observer interface of NetEase's vcloud capture library, which is not
 * available here. The camera calls it on its own thread.
 */
package com.netease.vcloud.video.capture;

import android.graphics.SurfaceTexture;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onOutputFormatRequest(int width, int height, int framerate);

    void onByteBufferFrameCaptured(int pixelFormat, byte[] buffer, CaptureConfig captureConfig, int orientation,
                                   int cameraFacing, boolean isPortrait, long captureTimeMs);

    void onTextureFrameCaptured(int textureId, SurfaceTexture surfaceTexture, int rotatedWidth, int rotatedHeight,
                                int orientation, int cameraFacing, boolean isPortrait, long captureTimeMs);
}
