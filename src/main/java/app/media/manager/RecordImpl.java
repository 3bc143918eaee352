/*
 * Feeds processed camera frames into a TextureMovieEncoder to record a video file. startRecording
 * only creates the encoder. The first onFrame after that starts the encoder with the current EGL
 * context, the frame's timestamp and the configured size, bitrate and frame rate. Later frames are
 * queued to it. A mix setting made before the encoder's audio thread exists is kept on the
 * encoder.
 */
package app.media.manager;

import android.opengl.EGL14;

import app.media.encoder.TextureMovieEncoder;
import app.media.encoder.TextureMovieEncoder.EncoderListener;

import com.netease.transcoding.record.AudioCallback;
import com.netease.transcoding.util.LogUtil;

import java.io.File;

public class RecordImpl implements FrameListener {

    public TextureMovieEncoder recorder;
    public EncoderListener recordListener;
    public String outputPath;
    /**
     * width, height, videoBitrate and fps are read when onFrame starts the encoder, so they must
     * be set before the first frame that follows startRecording.
     */
    public int width;
    public int height;
    public int videoBitrate;
    public int fps;
    public AudioCallback audioCallback;

    public RecordImpl(String path, AudioCallback audioCallback) {
        this.outputPath = path;
        // Creates the output file's parent directories up front; the result is ignored.
        createDirectories(null, this.outputPath);
        this.audioCallback = audioCallback;
    }

    public void setRecordListener(EncoderListener listener) {
        recordListener = listener;
        // Clearing the listener detaches the running encoder at once. A non-null listener is
        // attached only when onFrame starts the encoder.
        if (recordListener == null && recorder != null) {
            recorder.listener = null;
        }
    }

    public void setMusicPlayer(MusicPlayer musicPlayer) {
        LogUtil.instance().i("RecordImpl", "setMusicPlayer");
        if (recorder != null) {
            recorder.setMusicPlayer(musicPlayer);
        }
    }

    public void setMixEnabled(boolean mixEnabled) {
        if (recorder == null) {
            return;
        }
        TextureMovieEncoder.AudioThread audioThread = recorder.audioThread;
        if (audioThread != null) {
            audioThread.setMixEnabled(mixEnabled);
        } else {
            // Before the audio thread exists, the flag is parked on the encoder.
            recorder.tmpMixEnabled = mixEnabled;
        }
    }

    public void startRecording(boolean enabledAudio) {
        LogUtil.instance().i("RecordImpl", "start recording hasAudio: " + enabledAudio);
        // Creating the encoder does not start it; onFrame does that on the next frame.
        recorder = new TextureMovieEncoder(enabledAudio);
    }

    public void stopRecording() {
        LogUtil.instance().i("RecordImpl", "call stop recording status: 1");
        if (recorder != null) {
            // Only an encoder in state 1, the state in which onFrame feeds frames, is stopped and
            // dropped; an encoder in any other state is kept. The audio callback is cleared either
            // way.
            if (recorder.isState(1)) {
                LogUtil.instance().i("RecordImpl", "start stop recording");
                recorder.stopRecording();
                recorder = null;
            }
        }
        audioCallback = null;
    }

    @Override
    public void onFrame(int textureId, long timeStamp, float[] transformMatrix) {
        if (recorder != null) {
            if (recorder.isState(2)) {
                File outFile = new File(outputPath);
                recorder.listener = recordListener;
                // Uses the EGL context current on the thread delivering frames, and the first
                // frame's timestamp.
                recorder.startRecording(new TextureMovieEncoder.EncoderConfig(outFile, width, height, videoBitrate, fps,
                    EGL14.eglGetCurrentContext(), timeStamp, audioCallback));
            }
            // Checked again after the start, so the first frame is also encoded if starting moved
            // the encoder to state 1.
            if (recorder.isState(1)) {
                recorder.sendTextureId(textureId);
                recorder.queueFrame(transformMatrix, timeStamp);
            }
        }
    }

    // Creates the directories of the path one segment at a time
    public final boolean createDirectories(File parent, String path) {
        // Example: "a/b/c.mp4" creates a and a/b. The last segment has no slash after it and is
        // never created. Returns false if there is no slash after a leading one, or the first
        // mkdir fails. Failures at deeper levels are not reported.
        int pos = path.indexOf("/");
        if (pos == -1) {
            return false;
        }
        if (pos == 0) {
            path = path.substring(pos + 1, path.length());
            if ((pos = path.indexOf("/")) == -1) {
                return false;
            }
        }
        String sub = path.substring(0, pos);
        File dir;
        if (parent == null) {
            dir = new File(sub);
        } else {
            dir = new File(parent.getPath() + "/" + sub);
        }
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return false;
            }
        }
        // Recurses only while characters follow the slash, so a trailing slash ends the walk; "a/"
        // creates a and stops.
        if (pos < path.length() - 1) {
            createDirectories(dir, path.substring(pos + 1, path.length()));
        }
        return true;
    }
}
