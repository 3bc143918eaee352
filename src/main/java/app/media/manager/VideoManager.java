/*
 * Owns the camera capturer and the pipeline state that the observer classes read and write: the
 * render view, the decimator, the lazily created effect, the still-capture filter, the listeners
 * and the transform matrix. The constructor wires the capturer to a CameraEventObserver and a
 * FrameObserver. When a video callback is given, it also starts a handler thread that processes
 * byte-buffer frames. Filter type, filter level and beauty level are stored, then replayed into
 * the effect when it is created on the first frame. captureBitmap turns one requested frame into a
 * Bitmap for the event listener, and release tears everything down.
 */
package app.media.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import app.media.gl.TextureFilter;

import com.netease.transcoding.record.VideoCallback;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.VideoCapturerFactory;
import com.netease.vcloud.video.capture.VideoDecimator;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

import java.nio.ByteBuffer;

public class VideoManager {

    public Context context;
    public CameraVideoCapturer camera;
    public NeteaseView renderView;
    public VideoDecimator decimator;
    public VideoEffect effect;
    /**
     * Still-capture request flag, read on the frame thread. captureBitmap clears it when it builds
     * the still, and volatile keeps it visible across threads.
     */
    public volatile boolean captureRequested = false;
    public TextureFilter filter;
    public int width;
    public int height;
    public int previewWidth;
    public int previewHeight;
    public boolean frontCamera;
    public VideoCallback videoCallback;
    public FrameListener frameListener;
    public CaptureEventListener eventListener;
    public VideoEffect.FilterType filterType = VideoEffect.FilterType.none;
    public float filterLevel;
    public int beautyLevel;
    /**
     * Number of capture buffers given to the capturer. The constructor accepts only 1 to 5; any
     * other value leaves 3.
     */
    public int callbackBufferNum = 3;
    /**
     * Volatile because the camera switch callback sets it while the frame thread counts it down.
     */
    public volatile int skipFrames = 0;
    public Handler handler;
    /**
     * Monitor the capture thread waits on while the handler thread processes a byte-buffer frame.
     */
    public final Object lock = new Object();
    /**
     * Column-major 4x4 matrix that maps texture y to 1 - y, a vertical flip. Frames overwrite it
     * with the camera surface's transform.
     */
    public float[] transformMatrix = new float[] {
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, -1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 1.0f
    };

    public VideoManager(Context context, boolean frontCamera, VideoCallback videoCallback, int callbackBufferNum) {
        AbstractLog.init(LogUtil.instance());
        this.frontCamera = frontCamera;
        this.context = context;
        this.decimator = new VideoDecimator();
        this.videoCallback = videoCallback;
        if (callbackBufferNum > 0 && callbackBufferNum < 6) {
            this.callbackBufferNum = callbackBufferNum;
        }
        // The handler thread exists only with a video callback, and both post and byte-buffer
        // processing depend on it.
        if (videoCallback != null) {
            HandlerThread handlerThread = new HandlerThread("OtherEffectThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // The last argument is true exactly when no video callback is given.
        camera = VideoCapturerFactory.createCameraCapturer(this.frontCamera, new CameraEventObserver(this),
            this.videoCallback == null);
        if (this.videoCallback != null) {
            camera.setCallbackBufferNum(this.callbackBufferNum);
        }
        camera.setSupportedSizeRatio(true);
        camera.initialize(context, new FrameObserver(this), null);
        LogUtil.instance().i("VideoManager", "init VideoManager  frontCamera: " + frontCamera);
    }

    public static void initEffect(VideoManager manager, Context context) {
        if (manager.effect == null) {
            // Published only once initialized, so the setters never reach an effect before init.
            VideoEffect effect = VideoEffectFactory.getVCloudEffect();
            effect.init(context, true, false);
            manager.effect = effect;
            manager.setFilterLevel(manager.filterLevel);
            manager.setBeautyLevel(manager.beautyLevel);
            manager.setFilterType(manager.filterType);
            LogUtil.instance().i("VideoManager", "initEffect useFilter: true");
        }
    }

    // Draws the texture into an offscreen framebuffer, reads the pixels back and passes the rotated bitmap on
    public static void captureBitmap(VideoManager manager, int texture, int width, final int height, int degree, int rotation, boolean isPortrait) {
        // The filter is created at the first frame's size even when no still was requested, so
        // later calls only need to check the size.
        if (manager.filter == null) {
            manager.filter = new TextureFilter();
            manager.filter.init(width, height);
        }
        if (!manager.captureRequested || manager.filter == null) {
            return;
        }

        // Rotation 90 takes the degree argument instead; 270 is replaced by 90 on one device
        // model.
        if (rotation == 90) {
            rotation = degree;
        } else if (rotation == 270) {
            if (Build.MODEL.contains("Nexus 6")) {
                rotation = 90;
            }
        }

        final TextureFilter captureFilter = manager.filter;
        // A size change rebuilds the filter at the new size.
        if (captureFilter.width != width || captureFilter.height != height) {
            captureFilter.release();
            captureFilter.init(width, height);
        }
        if (captureFilter.pixels == null) {
            // Four bytes per RGBA pixel; for example, 720 x 1280 gives 3,686,400 bytes.
            captureFilter.pixels = new byte[width * height * 4];
        }
        // Draws the texture into the filter's framebuffer with the filter program, as a
        // four-vertex triangle strip.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, captureFilter.framebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(captureFilter.handles.get("program"));
        captureFilter.vertexBuffer.position(0);
        final int position = captureFilter.handles.get("position");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, captureFilter.vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        captureFilter.textureCoordBuffer.position(0);
        final int textureCoordinate = captureFilter.handles.get("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(textureCoordinate, 2, GLES20.GL_FLOAT, false, 0, captureFilter.textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(captureFilter.handles.get("inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Binds the framebuffer again because it was unbound after drawing. glReadPixels then
        // copies rows from the bottom-left origin into pixels.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, captureFilter.framebuffer);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(captureFilter.pixels).position(0));
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        byte[] data = captureFilter.pixels;
        try {
            // Cleared before the bitmap is built, so one request yields at most one still even if
            // building throws.
            manager.captureRequested = false;
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // GL_RGBA byte order matches the in-memory layout of ARGB_8888, so the bytes copy
            // without conversion.
            bmp.copyPixelsFromBuffer(buffer);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // In portrait the image is also mirrored before rotation: horizontally when the
            // configuration is landscape, vertically otherwise.
            if (isPortrait) {
                boolean isLandscape = manager.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                matrix.preScale(isLandscape ? -1 : 1, isLandscape ? 1 : -1);
            }
            // The listener receives the rotated copy on the thread running this frame.
            bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
            if (manager.eventListener != null) {
                manager.eventListener.onCameraCapture(bmp);
            }
        } catch (Exception e) {
            LogUtil.instance().e("VideoManager", "error", e);
        }
    }

    /**
     * Call this before setPreviewSize, because only setPreviewSize initializes the view with the
     * preview size.
     */
    public void setRenderView(NeteaseView view) {
        LogUtil.instance().i("VideoManager", "setRenderView ");
        renderView = view;
        renderView.setUseTexture();
    }

    public void release() {
        LogUtil.instance().i("VideoManager", "VideoManager release");
        if (camera != null) {
            camera.dispose();
            camera = null;
        }

        if (effect != null) {
            LogUtil.instance().i("VideoManager", "mEffect.unInit()");
            effect.unInit();
            effect = null;
        }
        videoCallback = null;
        renderView = null;
        decimator = null;
        eventListener = null;
        frameListener = null;
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if (handler != null) {
            // Quitting the looper ends the handler thread and discards messages still queued.
            handler.getLooper().quit();
            handler = null;
        }
    }

    /**
     * Each setter stores its value even when there is no effect yet, so initEffect can replay it
     * later. A null type is passed to the effect but not stored.
     */
    public synchronized void setFilterType(VideoEffect.FilterType type) {
        if (type != null) {
            filterType = type;
        }
        if (effect != null) {
            effect.setFilterType(type);
        }
    }

    public synchronized void setFilterLevel(float level) {
        this.filterLevel = level;
        if (effect != null) {
            effect.setFilterLevel(level);
        }
    }

    public synchronized void setBeautyLevel(int level) {
        this.beautyLevel = level;
        if (effect != null) {
            effect.setBeautyLevel(level);
        }
    }

    public boolean post(Runnable runnable) {
        // Posts for the current uptime with this manager as the token. Returns false when there is
        // no handler, that is, without a video callback or after release.
        return handler != null && handler.postAtTime(runnable, this, SystemClock.uptimeMillis());
    }

    public final void setPreviewSize(int width, int height, int framerate) {
        previewWidth = width;
        previewHeight = height;
        // The preview frame rate becomes the decimator's target, which decides which frames
        // FrameObserver drops.
        decimator.setTargetFrameRate(framerate);
        if (renderView != null) {
            renderView.init(previewWidth, previewHeight);
        }
    }
}
