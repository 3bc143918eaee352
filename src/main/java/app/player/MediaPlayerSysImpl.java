/*
 * Plays a list of video files through the platform MediaPlayer into a DecodeSurfaceTexture, which
 * filters each frame and draws it to a NeteaseView. init checks every file and builds the decoder;
 * start creates the player and prepares the current file asynchronously. The listeners then take
 * over: PreparedListener sizes the view and starts playback, CompletionListener moves to the next
 * file, and a single file loops. The effect setters reach the decoder's VideoEffect directly, and
 * unInit stops the player before freeing the surface, effect, view and texture.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.netease.transcoding.MediaMetadata;
import com.netease.transcoding.player.MediaPlayerAPI;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.render.NeteaseView;

public class MediaPlayerSysImpl extends MediaPlayerAPI {

    // 视频渲染及特效处理
    public DecodeSurfaceTexture decoder;
    /**
     * Set by init only after every file passes; start refuses to run while it is null.
     */
    public String[] files;
    /**
     * Index into files of the file now playing; CompletionListener advances it and wraps it to 0.
     */
    public int fileIndex;

    // playback
    public MediaPlayer mediaPlayer;

    /**
     * 初始化
     * @return 失败返回 false
     */
    @Override
    public boolean init(Context context, String[] files, NeteaseView view) {
        // Logging is set up before the argument checks so their failures are recorded.
        LogUtil.instance().initLogFile(context, LogUtil.LogLevel.INFO);
        AbstractLog.init(LogUtil.instance());

        LogUtil.instance().i("MediaPlayerSysImpl", "------------- init ------------");
        if (context == null || files == null || view == null) {
            LogUtil.instance().e("MediaPlayerSysImpl", "context == null || files == null || view == null so init failed");
            return false;
        }

        // check every input file
        {
            for (String path : files) {
                MediaMetadata.MetaData metaData = new MediaMetadata().getMediaInfo(path);
                if (metaData != null) {
                    LogUtil.instance().i("MediaPlayerSysImpl", metaData.toString());
                }
                // The limit is on pixel count, not on each side: 1080x1920 has 2073600 pixels and
                // passes, while 2560x1440 has 3686400 and fails.
                int maxResolution = 1920 * 1080; // limitation 1080p
                // One bad file rejects the whole list, and init returns before files or decoder
                // are set.
                if (metaData == null || !metaData.hasVideo || metaData.width == 0 || metaData.height == 0
                        || metaData.width * metaData.height > maxResolution) {
                    LogUtil.instance().e("MediaPlayerSysImpl", "init failed because file parse " + "error : " + path);
                    return false;
                }
            }
        }

        fileIndex = 0;
        this.files = files;

        // The decoder's Surface must exist before start, which hands it to the MediaPlayer.
        decoder = new DecodeSurfaceTexture(view);
        return true;
    }

    /**
     * 开始play, 只有一个文件时循环播放
     * @return 失败返回 false
     */
    @Override
    public boolean start() {
        LogUtil.instance().i("MediaPlayerSysImpl", "------------- start ------------");
        if (files == null) {
            LogUtil.instance().e("MediaPlayerSysImpl", "play failed because file parse error");
            return false;
        }

        // Each start builds a fresh MediaPlayer for files[fileIndex]; playback itself begins in
        // PreparedListener once prepareAsync finishes.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(files[fileIndex]);
            mediaPlayer.setSurface(decoder.surface);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new PreparedListener(this));
            // Looping is on only for a single file, and with looping on completion is not
            // reported, so CompletionListener only acts on multi-file lists.
            mediaPlayer.setLooping(files.length <= 1);
            mediaPlayer.setOnCompletionListener(new CompletionListener(this));
            mediaPlayer.setOnErrorListener(new ErrorListener(this));
        } catch (Exception e) {
            LogUtil.instance().e("MediaPlayerSysImpl", "MediaPlayer exception", e);
            return false;
        }
        return true;
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        LogUtil.instance().i("MediaPlayerSysImpl", "------------- pause ------------");
        // Pause applies only while playing, and resume only while not playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /**
     * 恢复播放
     */
    @Override
    public void resume() {
        LogUtil.instance().i("MediaPlayerSysImpl", "------------- resume ------------");
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() {
        LogUtil.instance().i("MediaPlayerSysImpl", "------------- stop ------------");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        // release runs whether or not the player was playing, and the cleared field makes later
        // calls do nothing.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * 调节音量
     *
     * @param volume 左右声道音量
     */
    @Override
    public void setVolume(float volume) {
        // Volume changes only take effect while playing; otherwise they are dropped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.setVolume(volume, volume);
    }


    /**
     * 设置亮度
     * @param brightness 为0时不调整
     */
    @Override
    public void setBrightness(float brightness) {
        // Each effect setter is ignored until the effect thread has created the effect.
        if (decoder != null && decoder.effect != null && brightness != 0f) decoder.effect.setBrightness(brightness);
    }

    /**
     * 设置对比度
     * @param contrast 为1时不调整
     */
    @Override
    public void setContrast(float contrast) {
        if (decoder != null && decoder.effect != null && contrast != 1f) decoder.effect.setContrast(contrast);
    }

    /**
     * 设置饱和度
     * @param saturation 为1时不调整
     */
    @Override
    public void setSaturation(float saturation) {
        if (decoder != null && decoder.effect != null && saturation != 1f) decoder.effect.setSaturation(saturation);
    }

    /**
     * 设置锐化
     * @param sharpen 为0时不调整
     */
    @Override
    public void setSharpen(float sharpen) {
        if (decoder != null && decoder.effect != null && sharpen != 0f) decoder.effect.setSharpen(sharpen);
    }

    /**
     * 设置色度
     * @param hue 为0时不调整
     */
    @Override
    public void setHue(float hue) {
        if (decoder != null && decoder.effect != null && hue != 0f) decoder.effect.setHue(hue);
    }

    /**
     * 反初始化
     */
    @Override
    public void unInit() {
        LogUtil.instance().i("MediaPlayerSysImpl", "------------- unInit ------------");
        // 停止play
        stop();

        // 清理资源
        if (decoder != null) {
            // The player is released first by stop, then the surface; releaseEffect blocks until
            // the effect thread is done, and only after that are the view and texture released.
            decoder.surface.release();
            decoder.surface = null;
            decoder.releaseEffect();
            if (decoder.view != null) {
                decoder.view.unInit();
                decoder.view = null;
            }
            decoder.surfaceTexture.release();
            decoder.surfaceTexture = null;
            decoder = null;
        }

        // Clearing files makes a later start fail until init runs again.
        files = null;
        fileIndex = 0;
    }
}
