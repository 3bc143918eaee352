package app.image;

import com.netease.transcoding.util.LogUtil;

/**
 * Runs on the filter's handler thread, after every task queued before it, so those tasks still
 * find source and context. The effect is released before the looper is quit, because quitting ends
 * that thread and any later task would be dropped.
 */
public class ReleaseTask implements Runnable {
    public final ImageFilter filter;

    public ReleaseTask(ImageFilter filter) {
        this.filter = filter;
    }

    @Override
    public void run() {
        if (filter.effect != null) {
            LogUtil.instance().i(ImageFilter.TAG, "mEffect.unInit()");
            filter.effect.unInit();
            filter.effect = null;
        }

        if (filter.handler != null) {
            LogUtil.instance().i(ImageFilter.TAG, "quitHandler");
            filter.handler.getLooper().quit();
            filter.handler = null;
        }
        filter.context = null;
        filter.source = null;
        LogUtil.instance().i(ImageFilter.TAG, "release finish");
    }
}
