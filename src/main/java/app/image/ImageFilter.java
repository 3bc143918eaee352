/*
 * Runs a video effect on a still bitmap on a dedicated handler thread. It either draws the
 * filtered texture into a view or reads it back as an RGBA bitmap. Every use of effect happens in
 * tasks posted to that thread, and calls that need a finished result post a task and wait on lock
 * until the task notifies. Release is done by posting a ReleaseTask behind the queued work.
 */
package app.image;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

import java.nio.ByteBuffer;

public class ImageFilter {
    static final String TAG = "ImageFilter";

    public NeteaseView view;
    public Bitmap source;
    /**
     * Identity except entries 5 and 13. Read column-major, it maps y to 1 - y (0 becomes 1, 1
     * becomes 0), flipping the texture vertically for draw.
     */
    public float[] matrix = new float[16];
    public VideoEffect effect;
    public Handler handler;
    public Bitmap result;
    public final Object lock = new Object();
    public Context context;
    public SurfaceCallback callback;

    {
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;

        matrix[4] = 0.0f;
        matrix[5] = -1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;

        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = 1.0f;
        matrix[11] = 0.0f;

        matrix[12] = 0.0f;
        matrix[13] = 1.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }

    public ImageFilter(Context context, Bitmap src, NeteaseView filterView) {
        // Each filter gets its own thread; it ends only when ReleaseTask quits the looper.
        HandlerThread thread = new HandlerThread("ImageEffectThread");
        thread.start();
        handler = new Handler(thread.getLooper());

        this.context = context;
        source = src;
        result = null;
        view = filterView;
        if (view != null) {
            view.setUseTexture();
            view.setFullScreen(false);
            int width = source.getWidth(), height = source.getHeight();

            // In portrait the view is initialized with height and width swapped.
            boolean portrait = this.context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            if (portrait) {
                view.init(height, width);
            } else {
                view.init(width, height);
            }

            callback = new SurfaceCallback(this);
            view.getHolder().addCallback(callback);
        }
        // The lock is held while posting, so the task's notify cannot run until wait has released
        // the lock, and the notify cannot be missed. The constructor returns only after the effect
        // exists and a first result bitmap has been built.
        synchronized (lock) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    if (effect == null) {
                        effect = VideoEffectFactory.getVCloudEffect();
                        effect.init(ImageFilter.this.context, true, false);
                        updateResultBitmap();
                        LogUtil.instance().i(TAG, "initEffect useFilter: true");
                    }

                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void render() {
        if (view == null) {
            return;
        }
        postTask(new Runnable() {
            @Override
            public void run() {
                // The view is checked again on the thread because releaseFilter can clear it after
                // this task was queued.
                int width = source.getWidth();
                int height = source.getHeight();
                int texture = effect.filterBitmapToTexture(source, width, height);
                if (view != null) {
                    view.draw(texture, matrix, width, height);
                }
            }
        });
    }

    public Bitmap getResultBitmap() {
        // Blocks the caller until the thread has rebuilt result from the current settings, then
        // returns it.
        synchronized (lock) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    updateResultBitmap();
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Unlike the other setters, it processes the source on the thread after the change, waiting up
     * to 500 ms before returning even if that work is unfinished.
     */
    public synchronized void setFilterType(VideoEffect.FilterType type) {
        if (effect != null) {
            synchronized (lock) {
                effect.setFilterType(type);
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        int width = source.getWidth();
                        int height = source.getHeight();

                        // render twice
                        for (int i = 0; i < 2; i++) {
                            effect.filterBitmapToTexture(source, width, height);
                        }
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void setFilterStrength(float strength) {
        if (effect != null) {
            effect.setFilterLevel(strength);
        }
    }

    public synchronized void setBeautyLevel(int level) {
        if (effect != null) {
            effect.setBeautyLevel(level);
        }
    }

    /**
     * Must run on the handler thread because it uses effect. If bitmap creation or the copy
     * throws, the error is logged and result holds whatever the failed step left.
     */
    public final void updateResultBitmap() {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] array = effect.filterBitmapToRGBA(source, width, height);
        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.copyPixelsFromBuffer(ByteBuffer.wrap(array));
        } catch (Exception e) {
            LogUtil.instance().e(TAG, "error", e);
        }
    }

    public final boolean postTask(Runnable task) {
        // Posts for immediate execution, with this as the token. Returns false when the handler
        // is gone or its looper has quit, and then the task is dropped.
        return handler != null && handler.postAtTime(task, this, SystemClock.uptimeMillis());
    }
}
