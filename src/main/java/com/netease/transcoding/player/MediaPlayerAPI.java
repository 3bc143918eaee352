/*
 * Abstract player interface with one shared instance, which getInstance returns as a
 * MediaPlayerSysImpl. It declares setup with a context, a path array and a render view, playback
 * control, volume and picture adjustments (brightness, contrast, saturation, sharpen and hue), and
 * unInit.
 */
package com.netease.transcoding.player;

import app.player.MediaPlayerSysImpl;

import android.content.Context;

import com.netease.vcloud.video.render.NeteaseView;

/**
 * 播放器接口
 * 主要完成视频播放，并进行美化等操作
 */
public abstract class MediaPlayerAPI {

    /**
     * The JVM initializes this class only on the first getInstance call, so the instance is built
     * then, and only once even with concurrent callers.
     */
    private static class PlayerHolder {
        public static MediaPlayerSysImpl impl = new MediaPlayerSysImpl();
    }

    public static MediaPlayerAPI getInstance() {
        return PlayerHolder.impl;
    }

    public abstract boolean init(Context context, String[] path, NeteaseView view);

    public abstract boolean start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void setVolume(float volume);

    public abstract void setBrightness(float brightness);

    public abstract void setContrast(float contrast);

    public abstract void setSaturation(float saturation);

    public abstract void setSharpen(float sharpen);

    public abstract void setHue(float hue);

    public abstract void unInit();
}
