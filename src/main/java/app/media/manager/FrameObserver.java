/*
 * Receives frames from the camera capturer and runs each one through the manager's pipeline:
 * frame-rate decimation, effect processing, the post-switch skip count, an optional still capture,
 * drawing to the render view and handing the texture to the frame listener. Byte-buffer frames are
 * processed only when a video callback exists. They are posted to the manager's handler thread,
 * and the capture thread blocks on the manager's lock until that work finishes. Texture frames are
 * processed directly on the calling thread with the manager's effect. Both paths write the
 * manager's width, height and transform matrix.
 */
package app.media.manager;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.render.NeteaseView;

public class FrameObserver implements CapturerObserver {

    public final VideoManager manager;

    public FrameObserver(VideoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        LogUtil.instance().i("VideoManager", "VideoCapturer onCapturerStarted : " + success);
    }

    @Override
    public void onCapturerStopped() {
        LogUtil.instance().i("VideoManager", "VideoCapturer onCapturerStopped : ");
    }

    @Override
    public void onOutputFormatRequest(int width, int height, int framerate) {

    }

    @Override
    public void onByteBufferFrameCaptured(int pixelFormat, byte[] buffer, CaptureConfig captureConfig, int orientation,
            int cameraFacing, boolean isPortrait, long captureTimeMs) {
        // Without a video callback the manager has no handler thread, so byte-buffer frames are
        // ignored.
        if (manager.videoCallback != null) {
            // The capture thread waits until the effect thread has handled the frame
            synchronized (manager.lock) {
                // The runnable is posted while the lock is held. Its notify therefore cannot run
                // until this thread has entered wait and released the monitor, so no wakeup is
                // lost.
                manager.post(new Runnable() {
                    @Override public void run() {
                        final int width = captureConfig.width;
                        final int height = captureConfig.height;
                        manager.width = width;
                        manager.height = height;
                        // Creates the effect lazily on the first frame, on the thread that runs
                        // this frame's processing.
                        VideoManager.initEffect(manager, manager.context);
                        SurfaceTexture cameraSurface = manager.camera.getCameraTexture();
                        // A failure to latch the camera image is ignored, and the transform matrix
                        // then keeps its previous value.
                        try {
                            cameraSurface.updateTexImage();
                            cameraSurface.getTransformMatrix(manager.transformMatrix);
                        } catch (Exception e) {
                        }

                        // Every frame is counted before the drop decision, so the decimator sees
                        // the real incoming rate. A dropped frame still notifies, which releases
                        // the waiting capture thread.
                        manager.decimator.updateIncomingFrame();
                        if (manager.decimator.dropFrame()) {
                            synchronized (manager.lock) {
                                manager.lock.notify();
                            }
                            return;
                        }
                        // The callback turns the raw buffer into a texture. glFinish waits for
                        // that GL work to complete before the texture is read back or drawn.
                        int texture = manager.videoCallback.onVideoCapture(buffer, pixelFormat, captureConfig.width,
                            captureConfig.height, orientation);
                        GLES20.glFinish();
                        // A skipped frame decrements the count, for example from four after a
                        // camera switch. It also notifies the waiting capture thread.
                        if (manager.skipFrames > 0) {
                            manager.skipFrames--;
                            synchronized (manager.lock) {
                                manager.lock.notify();
                            }
                            return;
                        }
                        // Returns at once unless a still capture was requested.
                        VideoManager.captureBitmap(manager, texture, manager.previewWidth, manager.previewHeight,
                            orientation, orientation, isPortrait);

                        // This path draws with the capture size; the texture path draws with the
                        // preview size.
                        NeteaseView renderView = manager.renderView;
                        if (renderView != null) {
                            renderView.draw(texture, manager.transformMatrix, width, height);
                        }

                        FrameListener frameListener = manager.frameListener;
                        if (frameListener != null) {
                            // The frame listener gets the camera surface timestamp, not
                            // captureTimeMs.
                            long timeStamp = cameraSurface.getTimestamp();
                            frameListener.onFrame(texture, timeStamp, manager.transformMatrix);
                        }

                        synchronized (manager.lock) {
                            manager.lock.notify();
                        }
                    }
                });
                try {
                    // Blocks until the runnable notifies. An interrupt only prints the stack trace
                    // and lets the capture thread continue.
                    manager.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTextureFrameCaptured(final int textureId, final SurfaceTexture surfaceTexture, final int rotatedWidth,
            final int rotatedHeight, final int orientation, final int cameraFacing, final boolean isPortrait, long captureTimeMs) {

        manager.width = rotatedWidth;
        manager.height = rotatedHeight;

        VideoManager.initEffect(manager, manager.context);

        manager.decimator.updateIncomingFrame();
        // The image is latched and the matrix refreshed before the drop check, so a dropped frame
        // still consumes the camera image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(manager.transformMatrix);

        if (manager.decimator.dropFrame()) {
            return;
        }

        // The effect filters at the preview size, whatever the rotated capture size is.
        int texture = manager.effect.filterTexture(textureId, manager.previewWidth, manager.previewHeight);
        GLES20.glFinish();
        if (manager.skipFrames > 0) {
            manager.skipFrames--;
            return;
        }
        VideoManager.captureBitmap(manager, texture, manager.previewWidth, manager.previewHeight,
            orientation, orientation, isPortrait);

        NeteaseView renderView = manager.renderView;
        if (renderView != null) {
            renderView.draw(texture, manager.transformMatrix, manager.previewWidth, manager.previewHeight);
        }

        FrameListener frameListener = manager.frameListener;
        if (frameListener != null) {
            long timeStamp = surfaceTexture.getTimestamp();
            frameListener.onFrame(texture, timeStamp, manager.transformMatrix);
        }
    }
}
