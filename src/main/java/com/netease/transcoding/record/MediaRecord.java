/*
 * Facade that forwards preview, camera, recording, music and effect calls to a MediaRecordImpl
 * built in the constructor from a MediaRecordPara, which also opens an INFO-level log file. Most
 * methods first check that the impl exists, and camera calls also check its capture VideoManager
 * and camera; when any is missing they do nothing or return a fallback such as false, -1 or 0.
 * State is shared by reading and writing the impl's public fields directly: capture, session,
 * music, musicManager, videoPara and the callbacks. Camera, filter and format calls act only after
 * preview has created a capture, and unInit drops the impl so later calls fall through to their
 * fallbacks.
 */
package com.netease.transcoding.record;

import app.media.manager.MediaRecordImpl;
import app.media.manager.CameraSwitchObserver;
import app.media.manager.MusicPlayer;
import app.media.manager.VideoManager;
import app.media.manager.VideoParaFactory;
import app.media.manager.decoder.AudioDecoder;

import android.content.Context;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.io.FileDescriptor;

/**
 * 媒体录制接口
 * 主要完成视频编辑，录制
 */
public class MediaRecord {

    /**
     * Null after the no-argument constructor or after unInit; every forwarding method checks it
     * before use.
     */
    public MediaRecordImpl mMediaRecordImpl;
    public final String TAG = "MediaRecord";

    /**
     * Holder for the settings handed to MediaRecordImpl; the constructor also reads its context
     * field directly to open the log file.
     */
    public static class MediaRecordPara {
        public Context context;
        public MessageHandler messageHandler;
        public String appKey;

        public void setContext(Context context) {
            this.context = context;
        }

        public void setMessageHandler(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        public void setAppKey(String appKey) {this.appKey = appKey;}

        public String getAppKey() {return appKey;}

        public Context getContext() {
            return context;
        }

        public MessageHandler getMessageHandler() {
            return messageHandler;
        }
    }


    /**
     * Preset levels that VideoParaFactory turns into a VideoPara, together with the 16:9 flag,
     * when changeCaptureFormat runs.
     */
    public static enum VideoQuality {
        MEDIUM, HIGH, SUPER, SUPER_HIGH
    }

    /**
     * Explicit size, frame rate and bitrate, used by the Ex variants of preview and format change
     * in place of a VideoQuality preset; the setters store values as given.
     */
    public static class VideoPara {
        public int fps;
        public int bitrate;
        public int width;
        public int height;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFps() {
            return fps;
        }

        public int getBitrate() {
            return bitrate;
        }

        @Override
        public String toString() {
            // Feeds the log lines of the Ex methods; for example width 1280, height 720, fps 30
            // and bitrate 2000000 give " width: 1280 height: 720 fps: 30 bitrate: 2000000".
            return new StringBuilder(" width: ").append(width)
                    .append(" height: ").append(height)
                    .append(" fps: ").append(fps)
                    .append(" bitrate: ").append(bitrate).toString();
        }
    }

    /**
     * Leaves mMediaRecordImpl null and opens no log file, so the methods here return their
     * fallbacks unless the public field is assigned.
     */
    public MediaRecord() {
    }

    public MediaRecord(MediaRecordPara para) {
        mMediaRecordImpl = new MediaRecordImpl(para);
        // para must be non-null, since its context field is read here.
        LogUtil.instance().initLogFile(para.context, LogUtil.LogLevel.INFO);
        LogUtil.instance().i(TAG, "new MediaRecord()", true);
    }

    /**
     * A fixed string that works with or without an impl.
     */
    public String getSDKVersion() {
        return "v2.5.5";
    }

    /**
     * 释放媒体录制接口
     * 移除所有状态
     */
    public void unInit() {
        // Music and capture are released before the impl's fields are cleared, so both are freed
        // while they are still reachable.
        LogUtil.instance().i(TAG, "unInit ", true);
        if (mMediaRecordImpl != null) {
            mMediaRecordImpl.releaseMusicPlayer();
            if (mMediaRecordImpl.capture != null) {
                mMediaRecordImpl.capture.release();
                mMediaRecordImpl.capture = null;
            }
            mMediaRecordImpl.videoPara = null;
            mMediaRecordImpl.audioCallback = null;
            mMediaRecordImpl.context = null;
            // Nothing in this class builds a new impl, so after this a new MediaRecord is needed
            // to preview or record again.
            mMediaRecordImpl = null;
        }
    }

    /**
     * 开始视频采集并预览
     *
     * @param videoView     渲染view
     * @param frontCamera   是否前置摄像头
     * @param videoQuality  视频质量
     * @param scale_16x9    16&times;9模式采集数据
     */
    public void startVideoPreview(NeteaseView videoView, boolean frontCamera,
                                  VideoQuality videoQuality, boolean scale_16x9) {
        LogUtil.instance().i(TAG, "startVideoPreview "+ " frontCamera : " + frontCamera +
                " VideoQuality: " + videoQuality +
                " scale_16x9: " +  scale_16x9 +
                " videoView: " + videoView, true);
        // Without an impl the caller gets no error back; only a log line records the failure.
        if (mMediaRecordImpl != null) {
            mMediaRecordImpl.startPreview(videoView, frontCamera, videoQuality, scale_16x9);
        } else {
            LogUtil.instance().e(TAG, "startVideoPreview failed because uninitLsMediaCapture", true);
        }
    }

    /**
     * 开始视频采集并预览
     *
     * @param videoView     渲染view
     * @param frontCamera   是否前置摄像头
     * @param videoPara  视频参数
     */
    public void startVideoPreviewEx(NeteaseView videoView, boolean frontCamera, VideoPara videoPara)  {
        LogUtil.instance().i(TAG, "startVideoPreviewEx "+ " frontCamera : " + frontCamera +
                " VideoPara: " + videoPara +
                " videoView: " + videoView, true);
        if (mMediaRecordImpl != null) {
            // Same guard as startVideoPreview, but the caller's VideoPara is used instead of a
            // preset.
            mMediaRecordImpl.startPreviewWithPara(videoView, frontCamera, videoPara);
        } else {
            LogUtil.instance().e(TAG, "startVideoPreview failed because uninitLsMediaCapture", true);
        }

    }

    /**
     * 采集模式改变，需要在startVideoPreview后使用，录制过程中调用无效
     * @param videoQuality 设置视频质量
     * @param scale_16x9 16&times;9模式采集数据
     */
    public void changeCaptureFormat(VideoQuality videoQuality, boolean scale_16x9) {
        LogUtil.instance().i(TAG, "changeCaptureFormat: " + videoQuality + "  scale_16x9: " + scale_16x9, true);
        // A non-null session means recording has started; the format is then left as it was and
        // only a warning is logged.
        if (mMediaRecordImpl != null) {
            if (mMediaRecordImpl.session != null) {
                LogUtil.instance().w("MediaRecordImpl", "changeVideoPreview failed because is startRecord");
                return;
            }
            // Before preview there is no capture and the call does nothing; otherwise the new
            // preset replaces the stored videoPara and is then applied to the preview.
            if (mMediaRecordImpl.capture != null) {
                mMediaRecordImpl.videoPara = VideoParaFactory.createVideoPara(videoQuality, scale_16x9);
                mMediaRecordImpl.changeVideoPreview(mMediaRecordImpl.videoPara);
            }
        }
    }

    /**
     * 采集模式改变
     * @param videoPara 设置视频参数
     */
    public void changeCaptureFormatEx(VideoPara videoPara) {
        // Unlike changeCaptureFormat, this checks neither for a session nor for a capture and does
        // not store videoPara; the settings go straight to changeVideoPreview.
        LogUtil.instance().i(TAG, "changeCaptureFormatEx: " + videoPara, true);
        if (mMediaRecordImpl != null) {
            mMediaRecordImpl.changeVideoPreview(videoPara);
        }
    }

    /**
     * 停止视频采集预览
     */
    public void stopVideoPreview() {
        LogUtil.instance().i(TAG, "stopVideoPreview", true);
        // Stops rendering and camera capture but keeps the capture object and videoCallback,
        // whereas destroyVideoPreview releases and nulls them.
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null) {
            if (mMediaRecordImpl.capture.renderView != null) {
                mMediaRecordImpl.capture.renderView.unInit();
            }
            if (mMediaRecordImpl.capture.camera != null) {
                try {
                    // An InterruptedException from stopCapture is printed and swallowed, so the
                    // caller does not see it.
                    mMediaRecordImpl.capture.camera.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 停止视频预览并销毁采集
     */
    public void destroyVideoPreview() {
        LogUtil.instance().i(TAG, "destroyVideoPreview", true);
        // videoCallback is cleared along with capture, so a raw-data callback set earlier is
        // dropped too.
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null) {
            mMediaRecordImpl.videoCallback = null;
            mMediaRecordImpl.capture.release();
            mMediaRecordImpl.capture = null;
        }
    }

    /**
     * 开启视频采集
     *
     * @return 是否开启成功，已开启时返回false
     */
    public boolean startCapture() {
        // Only raises the captureRequested flag on the capture; nothing in this class lowers it
        // again.
        LogUtil.instance().i(TAG, "startCapture", true);
        if (mMediaRecordImpl != null) {
            VideoManager capture = mMediaRecordImpl.capture;
            boolean ret = false;
            // The first call after preview returns true and a second returns false, because the
            // flag is already set; with no capture the result is false.
            if (capture != null && !capture.captureRequested) {
                capture.captureRequested = true;
                ret = true;
            }
            return ret;
        }
        return false;
    }

    /**
     * 开始媒体录制
     */
    public void startRecord(String taskDir) {
        // taskDir goes to the impl as given; with no impl the call is silently ignored.
        LogUtil.instance().i(TAG, "startRecord: " + taskDir, true);
        if (mMediaRecordImpl != null) {
            mMediaRecordImpl.startRecord(taskDir);
        }
    }

    /**
     * 停止媒体录制，同时停止音乐播放
     */
    public void stopRecord() {
        LogUtil.instance().i(TAG, "stopRecord", true);
        if (mMediaRecordImpl != null) {
            // Music is released first, and even when no recording session exists.
            mMediaRecordImpl.releaseMusicPlayer();
            if (mMediaRecordImpl.session != null) {
                mMediaRecordImpl.session.stopRecording();
            }
        }
    }

    /**
     * 开始播放音乐
     *
     * @param path   音乐文件路径
     * @param isLoop 是否进行循环播放
     * @return  是否开始播放，调用时已经有播放流程则返回false
     */
    public boolean startPlayMusic(String path, boolean isLoop) {
        LogUtil.instance().i(TAG, "startPlayMusic : " + path + " loop: " + isLoop, true);
        if (mMediaRecordImpl != null) {
            boolean started = false;
            // Only one MusicPlayer is kept; if one is already set, the call returns false and
            // leaves it untouched.
            if (mMediaRecordImpl.music == null) {
                mMediaRecordImpl.music = new MusicPlayer(path, isLoop);
                // attachMusicPlayer runs whether or not start succeeded, and a player that failed
                // to start is still kept in music, so a second startPlayMusic returns false while
                // that field is set.
                started = mMediaRecordImpl.music.start();
                mMediaRecordImpl.attachMusicPlayer();
            }
            if (started) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始播放音乐
     *
     * @param fileDescriptor   音乐文件
     * @param isLoop 是否进行循环播放
     * @return  是否开始播放，调用时已经有播放流程则返回false
     */
    public  boolean startPlayMusic(FileDescriptor fileDescriptor, long offset, long length, boolean isLoop){
        LogUtil.instance().i(TAG, "startPlayMusic : " + fileDescriptor + " loop: " + isLoop, true);
        if (mMediaRecordImpl != null) {
            boolean started = false;
            if (mMediaRecordImpl.music == null) {
                // Same flow as the path overload; offset and length go to MusicPlayer together
                // with the descriptor.
                mMediaRecordImpl.music = new MusicPlayer(fileDescriptor,offset,length,isLoop);
                started = mMediaRecordImpl.music.start();
                mMediaRecordImpl.attachMusicPlayer();
            }
            if (started) {
                return true;
            }
        }
        return false;
    }

    /**
     * 停止播放音乐
     * @return 是否停止播放成功
     */
    public boolean stopPlayMusic() {
        LogUtil.instance().i(TAG, "stopPlayMusic", true);
        // The result is releaseMusicPlayer's own result, and false when there is no impl.
        return mMediaRecordImpl != null && mMediaRecordImpl.releaseMusicPlayer();
    }

    /**
     * 恢复插入音轨的录制和音频播放
     *
     * @return true: 存在音乐播放
     * @note 需要在pausePlayMusic()之后调用
     */
    public boolean resumePlayMusic() {
        LogUtil.instance().i(TAG, "resumePlayMusic", true);
        if (mMediaRecordImpl != null) {
            boolean reStarted = false;
            // Mixing on the session is restored only when session, musicManager and context all
            // exist, and it is set to what shouldPlay reports rather than simply true.
            if (mMediaRecordImpl.session != null && mMediaRecordImpl.musicManager != null && mMediaRecordImpl.context != null) {
                mMediaRecordImpl.session.setMixEnabled(mMediaRecordImpl.musicManager.shouldPlay(mMediaRecordImpl.context));
            }
            // The player is restarted only if it is not playing, and the stored volume is applied
            // again, since setMusicVolume does not reach a paused player.
            if (mMediaRecordImpl.music != null) {
                if (mMediaRecordImpl.music.player != null && !mMediaRecordImpl.music.player.isPlaying()) {
                    mMediaRecordImpl.music.player.start();
                    mMediaRecordImpl.music.player.setVolume(mMediaRecordImpl.music.volume, mMediaRecordImpl.music.volume);
                }
                // true means a music object exists, not that playback actually resumed.
                reStarted = true;
            }
            if (reStarted) {
                return true;
            }
        }
        return false;
    }
    /**
     * 暂停插入音轨的录制和音频播放
     *
     * @return true: 存在音乐播放
     * @note \n 1.调用后可以通过resumePlayMusic()恢复播放
     *       \n 2.返回true的情况取决于startPlayMusic()是否被调用过
     */
    public boolean pausePlayMusic() {
        LogUtil.instance().i(TAG, "pausePlayMusic", true);
        if (mMediaRecordImpl != null) {
            boolean stopped = false;
            // Mixing is switched off before the music check, so it happens even when no music
            // object exists.
            if (mMediaRecordImpl.session != null) {
                mMediaRecordImpl.session.setMixEnabled(false);
            }
            if (mMediaRecordImpl.music != null) {
                if (mMediaRecordImpl.music.player != null && mMediaRecordImpl.music.player.isPlaying()){
                    mMediaRecordImpl.music.player.pause();
                }
                // true means a music object exists, whether or not it was playing.
                stopped = true;
            }
            if (stopped) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置音乐音量
     *
     * @return 是否设置音量成功
     */
    public boolean setMusicVolume(float volume) {
        LogUtil.instance().i(TAG, "setMusicVolume", true);
        if (mMediaRecordImpl != null) {
            boolean setVolume = false;
            if (mMediaRecordImpl.music != null) {
                // The volume is stored on the music object so it still applies later. It reaches
                // the player right away only while it is playing, otherwise on resumePlayMusic.
                mMediaRecordImpl.music.volume = volume;
                if (mMediaRecordImpl.music.player != null && mMediaRecordImpl.music.player.isPlaying()) {
                    mMediaRecordImpl.music.player.setVolume(volume, volume);
                }
                // true as soon as a music object exists, whether the player took the value now or
                // will take it on resume.
                setVolume = true;
            }
            if (setVolume) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取音乐的当前播放的时间
     *
     * @return 返回当前的播放时间，没有音乐时返回-1
     */
    public int getMusicCurrentPosition() {
        // Unlike getMusicDuration, this does not check isPlaying and asks the music object itself.
        int currentPosition = -1;
        if (mMediaRecordImpl != null && mMediaRecordImpl.music != null) {
            currentPosition = mMediaRecordImpl.music.getCurrentPosition();
        }
        return currentPosition;
    }

    /**
     * 获取音乐的时间总长度
     *
     * @return 返回音乐总长度（毫秒），音乐未在播放时返回-1
     */
    public int getMusicDuration() {
        int duration = -1;
        // A paused player also yields -1, since the duration is read only while playing.
        if (mMediaRecordImpl != null && mMediaRecordImpl.music != null
                && mMediaRecordImpl.music.player != null
                && mMediaRecordImpl.music.player.isPlaying()) {
            duration = mMediaRecordImpl.music.player.getDuration();
        }
        return duration;
    }

    /**
     * seek到指定时间进行播放，仅在音乐正在播放时有效
     * @param msec 目标时间（毫秒）
     */
    public void musicSeekTo(int msec) {
        // A seek requested while the music is paused is dropped, because isPlaying is required.
        if (mMediaRecordImpl != null && mMediaRecordImpl.music != null
                && mMediaRecordImpl.music.player != null
                && mMediaRecordImpl.music.player.isPlaying()) {
            // The player is moved first and the decoder second; any exception from either is
            // swallowed, and if only the decoder step fails the player keeps its new position.
            try {
                mMediaRecordImpl.music.player.seekTo(msec);
                AudioDecoder decoder = mMediaRecordImpl.music.decoder;
                // For msec 2500 the player goes to 2500 and the decoder, if present, to 2500000.
                if (decoder != null) {
                    // 解码器以微秒为单位
                    decoder.seekTo(msec * 1000);
                }
            } catch (Exception e) {
                // seek失败时忽略
            }
        }
    }
    /**
     * 切换摄像头
     *
     * @note 调用切换摄像头前，必须在startVideoPreview()后才能有效切换 \n
     */
    public void switchCamera() {
        LogUtil.instance().i(TAG, "switchCamera", true);
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            LogUtil.instance().i("VideoManager", "switchCamera ");
            // Each switch request gets a new CameraSwitchObserver built around the current
            // capture.
            mMediaRecordImpl.capture.camera.switchCamera(new CameraSwitchObserver(mMediaRecordImpl.capture));
        }
    }

    /**
     * 设置放大缩小采集
     *
     * @param zoomFactor 摄像头的缩放值
     */
    public void setCameraZoomPara(int zoomFactor) {
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            // The value goes to the camera unchanged; no clamping is done here.
            mMediaRecordImpl.capture.camera.setZoom(zoomFactor);
        }
    }

    /**
     * 获取当前相机的缩放系数
     *
     * @return 当前缩放值，没有摄像头时返回0
     */
    public int getCameraZoomValue() {
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null && mMediaRecordImpl.capture.camera != null) {
            return mMediaRecordImpl.capture.camera.getCurrentZoom();
        }
        // 0 also means no camera, so callers cannot tell it apart from a real zoom of 0.
        return 0;
    }

    /**
     * 获取最大的放大缩小采集参数
     * @return 最大支持的缩放系数
     */
    public int getCameraMaxZoomValue() {
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null && mMediaRecordImpl.capture.camera != null) {
            // Also 0 without a camera, the same fallback as the current zoom.
            return mMediaRecordImpl.capture.camera.getMaxZoom();
        }
        return 0;
    }

    /**
     * 设置闪光灯开关
     *
     * @param isOpen 是否启用闪光灯
     */
    public void setCameraFlashPara(boolean isOpen) {
        LogUtil.instance().i(TAG, "setCameraFlashPara: " + isOpen, true);
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            // A non-zero result means failure. Only code 2 is reported to the listener.
            int ret = mMediaRecordImpl.capture.camera.setFlash(isOpen);
            if (ret != 0) {
                LogUtil.instance().e("VideoManager", "setFlash failed: " + ret);
                // 2表示摄像头不支持闪光灯
                if (ret == 2) {
                    // eventListener is the capture's listener, reached through the same capture
                    // field as the camera.
                    mMediaRecordImpl.capture.eventListener.onCameraNotSupportFlash();
                }
            }
        }
    }

    /**
     * 摄像头对焦
     */
    public void setCameraFocus() {
        LogUtil.instance().i(TAG, "setCameraFocus", true);
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            // Focus without an area; the overload below takes coordinates and a size instead.
            mMediaRecordImpl.capture.camera.setFocus();
        }
    }

    /**
     * 设置区域对焦结果回调
     *
     * @param callback 区域对焦结果回调
     */
    public void setAreaFocusCallback(CameraVideoCapturer.AreaFocusCallback callback) {
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            // Needs a live camera; without one the callback is dropped, not kept for later.
            mMediaRecordImpl.capture.camera.setFocusAreaCallback(callback);
        }
    }

    /**
     * 设置区域对焦对焦
     *
     * @param focusAreaX 对焦区域坐标x
     * @param focusAreaY 对焦区域坐标y
     * @param focusSize  对焦区域的大小
     */
    public void setCameraFocus(float focusAreaX, float focusAreaY, int focusSize) {
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            try {
                // Errors here are logged as warnings and swallowed, so callers get no failure
                // signal.
                mMediaRecordImpl.capture.camera.setFocusArea(focusAreaX, focusAreaY, focusSize);
            } catch (Exception e) {
                LogUtil.instance().w("VideoManager", "set areaFocus error", e);
            }
        }
    }

    /**
     * 设置摄像头自动对焦
     *
     * @param isOpen 是否自动对焦
     */
    public void setCameraAutoFocus(boolean isOpen) {
        LogUtil.instance().i(TAG, "setCameraAutoFocus: " + isOpen, true);
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            mMediaRecordImpl.capture.camera.setAutoFocus(isOpen);
        }
    }

    /**
     * 曝光补偿
     *
     * @param compensation 曝光补偿索引
     */
    public void setExposureCompensation(int compensation) {
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            // The index goes to the camera unchecked; the min and max getters below report the
            // range it offers.
            mMediaRecordImpl.capture.camera.setExposureCompensation(compensation);
        }
    }

    /**
     * 返回曝光补偿索引
     *
     * @return 返回当前曝光补偿的索引
     */
    public int getExposureCompensation() {
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            return mMediaRecordImpl.capture.camera.getExposureCompensation();
        }

        // 0 is also the fallback without a camera, matching a real index of 0.
        return 0;
    }

    /**
     * 最大曝光补偿索引
     *
     * @return 返回最大曝光补偿的索引
     */
    public int getMaxExposureCompensation() {
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            return mMediaRecordImpl.capture.camera.getMaxExposureCompensation();
        }

        // Fallback 0 without a camera, the same as for the minimum.
        return 0;
    }

    /**
     * 最小曝光补偿索引
     *
     * @return 返回最小曝光补偿的索引
     */
    public int getMinExposureCompensation() {
        if (mMediaRecordImpl != null
                && mMediaRecordImpl.capture != null
                && mMediaRecordImpl.capture.camera != null) {
            return mMediaRecordImpl.capture.camera.getMinExposureCompensation();
        }

        return 0;
    }

    /**
     * 设置滤镜类型
     *
     * @param filterType 滤镜类型
     * @note 滤镜需要在startVideoPreview()后才能有效切换 \n
     */
    public void setFilterType(VideoEffect.FilterType filterType) {
        LogUtil.instance().i(TAG, "setFilterType: " + filterType, true);
        // Needs a capture, so a filter chosen before preview is not kept.
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null) {
            mMediaRecordImpl.capture.setFilterType(filterType);
        }
    }

    /**
     * 设置滤镜强度
     *
     * @param filterStrength 滤镜强度
     */
    public void setFilterStrength(float filterStrength) {
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null) {
            // The strength is passed as the capture's filter level; with no capture it is dropped.
            mMediaRecordImpl.capture.setFilterLevel(filterStrength);
        }
    }

    /**
     * 设置美颜强度
     *
     * @param beautyLevel 美颜强度
     */
    public void setBeautyLevel(int beautyLevel) {
        if (mMediaRecordImpl != null && mMediaRecordImpl.capture != null) {
            // The level goes to the capture as given; with no capture it is dropped.
            mMediaRecordImpl.capture.setBeautyLevel(beautyLevel);
        }
    }

    /**
     * 采集数据的预处理回调, 通过该回调获取视频
     *
     * @param callback 回调函数
     */
    public void setCaptureRawDataCB(VideoCallback callback) {
        if (mMediaRecordImpl != null) {
            // Stored on the impl rather than the capture, so it can be set before preview;
            // destroyVideoPreview and unInit clear it.
            mMediaRecordImpl.videoCallback = callback;
        }
    }

    /**
     * 音频数据的预处理回调, 通过该回调获取音频
     *
     * @param callback 回调函数
     */
    public void setAudioRawDataCB(AudioCallback callback) {
        if (mMediaRecordImpl != null) {
            // Cleared by unInit but not by destroyVideoPreview, unlike the video callback.
            mMediaRecordImpl.audioCallback = callback;
        }
    }

    /**
     * 设置采集缓存数量
     *
     * @param bufferNum 缓存数量
     */
    public void setCameraBufferNum(int bufferNum) {
        if (mMediaRecordImpl != null) {
            // Only stored on the impl; nothing here pushes it to a running camera.
            mMediaRecordImpl.cameraBufferNum = bufferNum;
        }
    }

    /**
     * 在GL线程上执行任务
     * @note 目前的执行任务的接口为Runnable, 一旦提交到这里，这个任务会在GL线程上执行
     * @return 是否提交成功
     */
    public boolean postOnGLThread(Runnable runnable) {
        if (mMediaRecordImpl != null) {
            // false when there is no capture or when capture.post reports failure.
            if (mMediaRecordImpl.capture != null && mMediaRecordImpl.capture.post(runnable)) {
                return true;
            }
        }
        return false;
    }

    public float getRenderFps() {
        if (mMediaRecordImpl != null) {
            if (mMediaRecordImpl.capture != null && mMediaRecordImpl.capture.renderView != null) {
                // 0 when there is no capture or no render view.
                return mMediaRecordImpl.capture.renderView.getRenderFps();
            }
        }
        return 0;
    }

    public float getCameraFps() {
        if (mMediaRecordImpl != null) {
            VideoManager capture = mMediaRecordImpl.capture;
            if (capture != null && capture.decimator != null) {
                // Reads the decimator's input rate; getDecimatedFps reads its decimated rate from
                // the same object.
                return capture.decimator.getInputFrameRate();
            }
        }
        return 0;
    }

    public float getDecimatedFps() {
        if (mMediaRecordImpl != null) {
            VideoManager capture = mMediaRecordImpl.capture;
            if (capture != null && capture.decimator != null) {
                return capture.decimator.getDecimatedFrameRate();
            }
        }
        return 0;
    }

    public int getCameraWidth() {
        if (mMediaRecordImpl != null) {
            // Reads the capture's width field directly; 0 before preview or after
            // destroyVideoPreview.
            return mMediaRecordImpl.capture != null ? mMediaRecordImpl.capture.width : 0;
        }
        return 0;
    }

    public int getCameraHeight() {
        if (mMediaRecordImpl != null) {
            return mMediaRecordImpl.capture != null ? mMediaRecordImpl.capture.height : 0;
        }
        return 0;
    }

}
