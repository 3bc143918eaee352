/*
 * Drives camera preview and recording for one client. startPreview picks or checks a VideoPara and
 * builds a VideoManager that captures into the given view. startRecord then creates a RecordImpl
 * session sized from that para, wires camera frames into it, and attaches any music player for
 * mixing. Camera and recorder events arrive through the listener methods; each becomes a message
 * code that WeakHandler hands to the client's MessageHandler on the handler's looper. Preview must
 * start before recording, and the preview format can only change while no session exists.
 */
package app.media.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import app.media.encoder.TextureMovieEncoder;
import app.media.music.MusicManager;
import app.verify.VerifyManager;
import com.netease.transcoding.record.AudioCallback;
import com.netease.transcoding.record.MediaRecord.MediaRecordPara;
import com.netease.transcoding.record.MediaRecord.VideoPara;
import com.netease.transcoding.record.MediaRecord.VideoQuality;
import com.netease.transcoding.record.MessageHandler;
import com.netease.transcoding.record.VideoCallback;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.render.NeteaseView;

import java.lang.ref.WeakReference;

/**
 * The same object acts as the controller and as the listener set on both VideoManager and
 * RecordImpl.
 */
public class MediaRecordImpl implements CaptureEventListener, TextureMovieEncoder.EncoderListener {
    /**
     * Created anew by every accepted preview call; startRecord and changeVideoPreview use it
     * without a null check, so a preview must have started first.
     */
    public VideoManager capture = null;
    /**
     * Non-null from startRecord until onStopSuccess; while it is set, changeVideoPreview refuses
     * to run.
     */
    public RecordImpl session;
    public MusicPlayer music;
    /**
     * Checked by startRecord before a session is made; onCameraError clears it.
     */
    public boolean cameraOpened = false;
    public WeakHandler handler;
    public String appKey;
    public Context context;
    public MessageHandler messageHandler;
    public VideoCallback videoCallback;
    public AudioCallback audioCallback;
    public MusicManager musicManager;
    /**
     * Passed to each new VideoManager in startPreviewWithPara.
     */
    public int cameraBufferNum = 0;

    /**
     * The para last requested; startRecord reads size, fps and bitrate from it.
     */
    public VideoPara videoPara;

    /**
     * Holds the owner weakly so queued messages do not keep a released MediaRecordImpl alive; a
     * message that arrives after the owner is collected is only logged.
     */
    private static class WeakHandler extends Handler {
        public WeakReference<MediaRecordImpl> owner;

        public WeakHandler(MediaRecordImpl owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaRecordImpl manager = this.owner.get();
            if (manager == null) {
                LogUtil.instance().w("MediaRecordImpl", "handleMessage:  " + msg.what + "  failed," + "because MediaRecordImpl released");
                return;
            }
            // Forwards the code and payload unchanged to the MessageHandler taken from the para.
            manager.messageHandler.handleMessage(msg.what, msg.obj);
        }
    }

    public MediaRecordImpl(MediaRecordPara mediaRecordPara) {
        this.appKey = mediaRecordPara.getAppKey();
        this.context = mediaRecordPara.getContext();
        this.messageHandler = mediaRecordPara.getMessageHandler();
        // Built with the no-argument Handler constructor, so messages are delivered on the looper
        // of the thread that constructs this object, and that thread must have one.
        handler = new WeakHandler(this);

        // 鉴权
        VerifyManager.Holder.INSTANCE.init(context);
    }

    public void startPreview(NeteaseView neteaseView, boolean isFrontFacing, VideoQuality videoQuality, boolean cropScreen) {
        // An unknown quality yields a para with zero size, which the range check in
        // startPreviewWithPara rejects and reports as a camera error.
        videoPara = VideoParaFactory.createVideoPara(videoQuality, cropScreen);
        startPreviewWithPara(neteaseView, isFrontFacing, videoPara);
    }

    public void startPreviewWithPara(NeteaseView neteaseView, boolean isFrontFacing, VideoPara videoPara) {
        if (videoPara == null) {
            LogUtil.instance().e("MediaRecordImpl", "startPreview failed because videoPara == null");
            onCameraError("startPreview failed because videoPara == null");
            return;
        }
        this.videoPara = videoPara;
        // Accepted range is width 352 to 1920, height 180 to 1080, fps 6 to 30 and a positive
        // bitrate; MEDIUM with cropScreen gives 480x270 at 30 fps and passes, while a 320x240 para
        // fails on width.
        if (this.videoPara.getWidth() < 352 || this.videoPara.getWidth() > 1920
                || this.videoPara.getHeight() < 180 || this.videoPara.getHeight() > 1080
                || this.videoPara.getFps() <= 5 || this.videoPara.getFps() > 30
                || this.videoPara.getBitrate() <= 0) {
            LogUtil.instance().e("MediaRecordImpl", "startPreview failed because videoPara illegal");
            onCameraError("startPreview failed because videoPara illegal");
            return;
        }

        capture = new VideoManager(context, isFrontFacing, videoCallback, cameraBufferNum);
        // The listener is set before capture starts so events raised once capture runs reach this
        // object.
        capture.eventListener = this;
        capture.setRenderView(neteaseView);
        // Capture starts only when VideoManager has a camera, with the preview size set first from
        // the same width, height and fps.
        if (capture.camera != null) {
            capture.setPreviewSize(this.videoPara.getWidth(), this.videoPara.getHeight(), this.videoPara.getFps());
            capture.camera.startCapture(this.videoPara.getWidth(), this.videoPara.getHeight(), this.videoPara.getFps());
        }
    }

    public void changeVideoPreview(VideoPara videoPara) {
        // The format cannot change while recording, since the session's size was fixed from the
        // para at startRecord.
        if (session != null) {
            LogUtil.instance().w("MediaRecordImpl", "changeVideoPreview failed because is startRecord");
            return;
        }
        if (videoPara == null) {
            LogUtil.instance().e("MediaRecordImpl", "startPreview failed because videoPara == null");
            onCameraError("startPreview failed because videoPara == null");
            return;
        }
        // The new para is stored even when there is no camera, so a later startRecord still uses
        // it.
        this.videoPara = videoPara;
        int width = videoPara.getWidth();
        int height = videoPara.getHeight();
        int fps = videoPara.getFps();
        if (capture.camera != null) {
            LogUtil.instance().w("VideoManager", "changeCaptureFormat width: " + width + " height: " + height + " framerate: " + fps);
            capture.camera.changeCaptureFormat(width, height, fps);
            capture.setPreviewSize(width, height, fps);
        }
    }

    public void startRecord(String path) {
        // Verification of the app key comes first; a failure here or a closed camera leaves
        // session untouched and reports an error code instead of starting.
        if (!VerifyManager.Holder.INSTANCE.verify(appKey)) {
            LogUtil.instance().e("MediaRecordImpl", "startRecord MSG_INIT_RECORD_VERIFY_ERROR ");
            sendMessage(MessageHandler.MSG_INIT_RECORD_VERIFY_ERROR, "appkey illegal");
            return;
        }

        if (!cameraOpened) {
            LogUtil.instance().e("MediaRecordImpl", "startRecord MSG_START_RECORD_ERROR ");
            sendMessage(MessageHandler.MSG_START_RECORD_ERROR, "camera not opened");
            return;
        }

        session = new RecordImpl(path, audioCallback);
        if (videoPara != null) {
            int width = videoPara.getWidth();
            int height = videoPara.getHeight();

            // portrait is true for every orientation except landscape, and then width and
            // height swap. A 1280x720 para records as 720x1280.
            int orientation = context.getResources().getConfiguration().orientation;
            boolean portrait = orientation != Configuration.ORIENTATION_LANDSCAPE;
            if (portrait) {
                width = videoPara.getHeight();
                height = videoPara.getWidth();
            }
            session.width = width;
            session.height = height;
            session.fps = videoPara.getFps();
            session.videoBitrate = videoPara.getBitrate();
        }

        // From here camera frames flow into the session, and setting the listener before
        // startRecording lets callbacks such as onStartSuccess reach this object.
        capture.frameListener = session;
        session.setRecordListener(this);
        session.startRecording(true);

        // This must follow session creation, because attachMusicPlayer does nothing while session
        // is null.
        attachMusicPlayer();
    }

    /**
     * Tears down in two parts: first the music manager, unregistering its receiver when present,
     * then the music player and its decoder. Returns true whenever a music player was set, even if
     * a release step threw, and false otherwise.
     */
    public boolean releaseMusicPlayer() {
        if (musicManager != null) {
            if (musicManager.receiver != null) musicManager.context.unregisterReceiver(musicManager.receiver);
            musicManager.receiver = null;
            musicManager.context = null;
            musicManager.player = null;
            musicManager = null;
        }

        // 停止播放
        if (session != null) session.setMixEnabled(false);
        if (music != null) {
            try {
                // The flags are set before any release call that could throw, so they hold even
                // when a later step fails.
                music.playing = false;
                music.released = true;
                if (music.decoder != null) {
                    music.decoder.release();
                    music.decoder = null;
                }
                // stop is only called while playing; release follows either way before the fields
                // are cleared.
                if (music.player != null && music.player.isPlaying()) music.player.stop();
                if (music.player != null) music.player.release();
                music.player = null;
                music = null;
            } catch (Exception e) {
                // release failures are ignored
            }
            return true;
        }
        return false;
    }


    @Override
    public void onCameraError(String description) {
        // Clearing the flag makes any later startRecord fail with MSG_START_RECORD_ERROR until the
        // flag is set again.
        cameraOpened = false;
        LogUtil.instance().e("MediaRecordImpl", "onCameraError MSG_START_CAMERA_ERROR, " + description);
        sendMessage(MessageHandler.MSG_START_CAMERA_ERROR, description);
    }

    @Override
    public void onCameraNotSupportFlash() {
        LogUtil.instance().w("MediaRecordImpl", "onCameraNotSupportFlash MSG_CAMERA_NOT_SUPPORT_FLASH");
        sendMessage(MessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH, null);
    }

    @Override
    public void onCameraSwitchDone(boolean frontCamera) {
        LogUtil.instance().i("MediaRecordImpl", "onCameraSwitchDone MSG_SWITCH_CAMERA_FINISHED front = " + frontCamera);
        // The payload is the frontCamera flag, boxed.
        sendMessage(MessageHandler.MSG_SWITCH_CAMERA_FINISHED, frontCamera);
    }

    @Override
    public void onCameraCapture(Bitmap bitmap) {
        LogUtil.instance().i("MediaRecordImpl", "onCameraCapture bitmap = " + bitmap);
        sendMessage(MessageHandler.MSG_START_CAPTURE_FINISHED, bitmap);
    }

    @Override
    public void onStartSuccess() {
        LogUtil.instance().i("MediaRecordImpl", "onStartSuccess MSG_START_RECORD_FINISHED");
        sendMessage(MessageHandler.MSG_START_RECORD_FINISHED, null);
    }

    @Override
    public void onStopSuccess(boolean success) {
        LogUtil.instance().i("MediaRecordImpl", "onStopSuccess MSG_STOP_RECORD_FINISHED success: " + success);
        // The stop result is sent before the session is dropped; detaching the listener keeps the
        // old session from calling back into this object, and the null session lets
        // changeVideoPreview run again.
        sendMessage(MessageHandler.MSG_STOP_RECORD_FINISHED, success);
        if (session != null) {
            session.setRecordListener(null);
            session = null;
        }
    }

    @Override
    public void onAudioNoPermission() {
        LogUtil.instance().e("MediaRecordImpl", "onAudioNoPermission MSG_START_AUDIO_ERROR");
        sendMessage(MessageHandler.MSG_START_AUDIO_ERROR, null);
    }

    public final void attachMusicPlayer() {
        LogUtil.instance().i("MediaRecordImpl", "setMusicPlayer");

        // Both a session and a music player must exist, otherwise nothing happens; music set
        // before recording therefore takes effect when startRecord calls this.
        if (session != null && music != null) {
            session.setMusicPlayer(music);

            // Only the first attach with a context builds a MusicManager and replaces the
            // session's player with the one createPlayer returns; while musicManager stays set,
            // later attaches pass the raw player.
            if (context != null && musicManager == null) {
                musicManager = new MusicManager();
                musicManager.player = music;
                session.setMusicPlayer(musicManager.createPlayer(context)); // 接入音乐播放接口
                musicManager.init(context, new MusicCallback(this));
            }
        }
    }

    public final void sendMessage(int eventType, Object args) {
        // Messages are queued to the handler's looper, so the client receives them asynchronously;
        // with no handler the event is dropped.
        if (handler != null) {
            LogUtil.instance().i("MediaRecordImpl", "sendMessage : " + eventType);
            handler.sendMessage(handler.obtainMessage(eventType, args));
        }
    }
}
