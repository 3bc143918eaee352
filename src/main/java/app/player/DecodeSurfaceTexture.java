/*
 * Turns decoded video frames into filtered, rendered output. A SurfaceTexture wraps a GL texture
 * and exposes a Surface that a player decodes into. Each frame-available callback posts work to a
 * dedicated effect thread, which latches the frame, runs the effect filter and draws the result to
 * the NeteaseView. The effect is created, used and released on that one thread, so all access to
 * it is serialised through effectHandler. videoWidth and videoHeight start at zero and must be set
 * from outside before frames are filtered at the right size.
 */
package app.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

import app.transcoding.impl.render.FrameInfoReader;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

public class DecodeSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {
    public int videoWidth;
    public int videoHeight;
    /**
     * Overwritten in the constructor by the texture FrameInfoReader creates.
     */
    public int textureId = 10;

    public NeteaseView view;
    public SurfaceTexture surfaceTexture;
    public VideoEffect effect;

    public Surface surface;
    /**
     * Filled per frame on the effect thread and passed to the view with the filtered texture.
     */
    public float[] transformMatrix = new float[16];

    /**
     * Monitor for the release handshake between releaseEffect and its teardown task.
     */
    public final Object effectLock = new Object();
    public Handler effectHandler;

    public DecodeSurfaceTexture(NeteaseView view) {
        this.view = view;
        view.setUseTexture();
        final boolean useFilter = true;
        // 视频特效处理线程
        HandlerThread effectThread = new HandlerThread("EffectThread");
        effectThread.start();
        effectHandler = new Handler(effectThread.getLooper());
        // Effect setup is the first task queued on the thread, so frame tasks posted later find
        // the effect ready.
        postTask(new Runnable() {
            @Override
            public void run() {
                Context context = DecodeSurfaceTexture.this.view.getContext();
                initEffect(context, useFilter);
            }
        });

        // 视频帧
        textureId = FrameInfoReader.createTexture();
        // The SurfaceTexture is bound to that texture, and its Surface is where a player renders
        // decoded frames.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    // 美颜参数初始化
    private void initEffect(Context context, final boolean useFilter) {
        // Guarded so a repeated call keeps the first effect.
        if (effect == null) {
            effect = VideoEffectFactory.getVCloudEffect();
            effect.init(context, useFilter, false);
            LogUtil.instance().i("DecodeSurfaceTexture", "initEffect useFilter: " + useFilter);
        }
    }

    // 视频帧回调
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        postTask(new Runnable() {
            @Override
            public void run() {
                // Frames that arrive after teardown cleared the view or effect are dropped without
                // latching.
                if (view == null || effect == null) return;
                // updateTexImage latches the newest frame into textureId, and the matrix read next
                // holds that frame's texture-coordinate transform.
                texture.updateTexImage();
                texture.getTransformMatrix(transformMatrix);

                // 保证渲染在同一个线程
                // ----------------------begin---------------------
                // 滤镜
                int filterTextureId = effect.filterTexture(textureId, videoWidth, videoHeight);

                // 渲染视频
                if (view.getVisibility() == View.VISIBLE) {
                    view.draw(filterTextureId, transformMatrix, videoWidth, videoHeight);
                }
                // ----------------------end---------------------
            }
        });
    }

    public final boolean postTask(Runnable runnable) {
        // Posting with this object as token at the current uptime queues the task behind earlier
        // ones; returns false once the handler is gone.
        return effectHandler != null && effectHandler.postAtTime(runnable, this, SystemClock.uptimeMillis());
    }

    /**
     * Blocks the caller until the effect thread has freed the effect, then stops that thread.
     * Pending setup and frame tasks are removed first, so the teardown task runs next.
     */
    public final void releaseEffect() {
        synchronized (effectLock) {
            if (effectHandler != null) {
                effectHandler.removeCallbacksAndMessages(null);
            }

            {
                LogUtil.instance().i("DecodeSurfaceTexture", "unInitEffect start");
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.instance().i("DecodeSurfaceTexture", "unInitEffect start runnable");
                        if (effect != null) {
                            // unInit is only called on API 21 and above; on older versions the
                            // reference is just dropped.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) { // 5.0以上
                                effect.unInit();
                            }
                            effect = null;
                        }

                        synchronized (effectLock) {
                            LogUtil.instance().i("DecodeSurfaceTexture", "effect release notify");
                            effectLock.notify();
                        }
                    }
                });

                // 保证外面收到返回时，内部资源已经释放了
                try {
                    LogUtil.instance().i("DecodeSurfaceTexture", "effect release wait");
                    // wait gives up effectLock, letting the teardown task enter its synchronized
                    // block and notify; without that release the two would deadlock.
                    effectLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (effectHandler != null) {
                // Quitting the looper ends the effect thread after the teardown has run.
                effectHandler.getLooper().quit();
                effectHandler = null;
            }
        }
    }
}
