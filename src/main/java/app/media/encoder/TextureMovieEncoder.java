/*
 * Records a GL texture stream and, when audio is on, microphone PCM into one muxed output file.
 * startRecording starts a looper thread whose EncoderHandler runs start, frame, texture-id and
 * stop messages in order. When audio is on it also starts an AudioThread that waits for the muxer,
 * reads 44.1 kHz mono 16-bit PCM, optionally mixes in music, and feeds the audio encoder. Both
 * streams take timestamps from computePresentationTime, which keeps them strictly increasing.
 * stopRecording posts stop and quit, waits up to 2 s, then forces the stop; it uses the handler
 * directly, so it needs a prior startRecording.
 */
package app.media.encoder;

import app.device.AudioRingBuffer;
import app.media.manager.MediaRecordImpl;
import app.media.manager.MusicPlayer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netease.transcoding.TranscodingNative;
import com.netease.transcoding.record.AudioCallback;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.render.texture.EglCore;
import com.netease.vcloud.video.render.texture.FullFrameRect;
import com.netease.vcloud.video.render.texture.Texture2dProgram;
import com.netease.vcloud.video.render.texture.WindowSurface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class TextureMovieEncoder {
    private static final String TAG = "TextureMovieEncoder";
    /**
     * Message codes dispatched by EncoderHandler.handleMessage; any other what value makes it
     * throw a RuntimeException.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_TEXTURE_ID = 3;
    private static final int MSG_UPDATED_SHARED_CONTEXT = 4;
    private static final int MSG_QUIT = 5;
    /**
     * Tried in this order by the audio thread; the first source that yields an initialized
     * AudioRecord is used.
     */
    private static final int[] audioSources = new int[] {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION };

    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private Muxer muxer;
    public AudioThread audioThread;
    /**
     * Written on the encoder thread and read from caller threads, so it is volatile; readyLock
     * guards the handoff together with handlerReady.
     */
    private volatile EncoderHandler handler;
    private final Object readyLock = new Object();
    /**
     * stopLock and stopped form the handshake between the handler's MSG_STOP_RECORDING and the
     * timed wait in stopRecording.
     */
    private final Object stopLock = new Object();
    private boolean stopped = false;
    private boolean handlerReady;
    /**
     * Set by startRecording and cleared when the encoder thread's looper ends; while it is true,
     * further startRecording calls are ignored.
     */
    private boolean encoderRunning;
    public EncoderListener listener;

    /**
     * Starts at 4; the constructor sets 2 and startRecording sets 5. It becomes 1 once audio
     * capture starts or, without audio, once prepareEncoders finishes.
     */
    public int state = 4;
    public boolean isState(int s) {
        return state == s;
    }
    private WindowSurface inputSurface;
    private EglCore eglCore;
    private FullFrameRect fullFrameRect;
    private int textureId;

    /**
     * Holds a player set before any audio thread exists; startRecording passes it and
     * tmpMixEnabled to the new audio thread, then clears both.
     */
    private MusicPlayer tmpPlayer;
    public boolean tmpMixEnabled = false;
    /**
     * baseTime comes from the config timestamp, and startNanos is the nanoTime at startRecording;
     * computePresentationTime offsets the first by time elapsed since the second.
     */
    private long baseTime = 0;
    private long startNanos = 0;

    // 是否采集音频，采集音频可以进行混音操作
    private boolean useAudio = true;
    private EncoderConfig config = null;
    /**
     * The audio thread blocks on muxerLock until prepareEncoders has built the muxer and audio
     * encoder and sets muxerReady.
     */
    private final Object muxerLock = new Object();
    private boolean muxerReady = false;

    /**
     * Set by the audio thread as its last step; handleStopRecording waits on it and resets it for
     * the next recording.
     */
    private final Object audioFinishLock = new Object();
    private boolean audioFinished = false;
    private String path;

    /**
     * stopRec is polled by the audio capture loop. lastTime holds the last presentation time
     * handed out, in microseconds.
     */
    private boolean stopRec = false;
    private long lastTime = 0;

    /**
     * Before recording starts there is no audio thread. The player is kept until startRecording
     * hands it over.
     */
    public void setMusicPlayer(MusicPlayer p) {
        LogUtil.instance().i(TAG, "setMusicPlayer  mAudioThread: " + audioThread);
        if (audioThread != null) {
            // Only the player is replaced here; the audio thread's mix flag is left as it was.
            audioThread.setMusicPlayer(p);
        } else {
            tmpPlayer = p;
        }
    }

    /**
     * Captures microphone PCM, passes it to the capture callback, optionally mixes in decoded
     * music, and encodes it; on exit it clears its buffers and signals audioFinished.
     */
    public class AudioThread extends Thread {
        private MusicPlayer mPlayer;
        private boolean mMixEnabled = false;
        /**
         * Scratch arrays reused from read to read and reallocated only when the number of bytes
         * read changes.
         */
        private byte[] mPCMBuffer;
        private byte[] mMicBuffer;
        private byte[] mMusicBuffer;
        private AudioRingBuffer mAudioBufferRB;
        private AudioCallback callback;

        AudioThread(AudioCallback callback) {
            this.callback = callback;
        }

        void setMusicPlayer(MusicPlayer p) {
            LogUtil.instance().i(TAG, "AudioThread setMusicPlayer  mAudioThread: " + audioThread);
            mPlayer = p;
            // Each call creates a fresh 102400-byte ring buffer, so music buffered for an earlier
            // player is dropped.
            mAudioBufferRB = new AudioRingBuffer(1024 * 100);
        }

        public void setMixEnabled(boolean isEnabled) {
            mMixEnabled = isEnabled;
        }

        @Override
        public void run() {
            LogUtil.instance().i(TAG, "AudioThread run");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            final int SAMPLE_RATE = 44100;
            final int BITS = 16;
            // One read is at most 2048 bytes, which is 1024 mono 16-bit samples, about 23.2 ms at
            // 44100 Hz.
            final int WRITE_BUFFER_SIZE = 2048;

            // wait for muxer
            synchronized (muxerLock) {
                while (!muxerReady) {
                    try {
                        muxerLock.wait();
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset so that the next recording's audio thread waits again for its own
            // prepareEncoders.
            muxerReady = false;

            try {
                int min_buffer_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // 49152 bytes is used unless the platform minimum is larger. For example, a
                // minimum of 50000 gives (50000/2048 + 1) = 25 blocks of 2048, doubled to 102400
                // bytes.
                int buffer_size = 49152;
                if (buffer_size < min_buffer_size)
                    buffer_size = ((min_buffer_size / WRITE_BUFFER_SIZE) + 1) * WRITE_BUFFER_SIZE * 2;

                AudioRecord audioRecord = null;
                // An exception or a non-initialized state both reset audioRecord to null, so the
                // loop moves on to the next source; it stops at the first success.
                for (final int src : audioSources) {
                    try {
                        audioRecord = new AudioRecord(src, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                            audioRecord = null;
                    } catch (final Exception e) {
                        LogUtil.instance().e(TAG, "start Audio failed", e);
                        audioRecord = null;
                    }
                    if (audioRecord != null) break;
                }
                if (audioRecord != null) {
                    try {
                        LogUtil.instance().v(TAG, "AudioThread:start audio recording");
                        final ByteBuffer buf = ByteBuffer.allocateDirect(WRITE_BUFFER_SIZE);
                        int readBytes;
                        try {
                            // A failed start is reported to the listener but not rethrown; state
                            // is still set to 1 and the checks below run.
                            audioRecord.startRecording();
                        } catch (final Exception e) {
                            notifyListenerError();
                            LogUtil.instance().e(TAG, "audioRecord.startRecording() failed", e);
                        }
                        state = 1;
                        try {
                            // A record that is not in the recording state is reported as missing
                            // permission, but the loop still runs and its reads are skipped unless
                            // they return data.
                            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                notifyListenerError();
                                LogUtil.instance().e(TAG, "audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING  no permission");
                            }
                            while (!stopRec) {
                                // read audio data
                                buf.clear();
                                // Non-positive results skip the chunk, and the loop goes back to
                                // checking stopRec.
                                readBytes = audioRecord.read(buf, WRITE_BUFFER_SIZE);
                                if (readBytes > 0) {
                                    // set audio data to encoder
                                    buf.position(readBytes);
                                    buf.flip();
                                    if(callback != null) {
                                        // The callback gets a byte copy; writing the array back
                                        // means any in-place change the callback makes is what
                                        // gets mixed and encoded.
                                        if (mPCMBuffer == null || mPCMBuffer.length != readBytes) {
                                            mPCMBuffer = new byte[readBytes];
                                        }
                                        buf.get(mPCMBuffer);
                                        callback.onAudioCapture(mPCMBuffer, readBytes, SAMPLE_RATE, BITS, BITS / 8);
                                        buf.clear();
                                        buf.put(mPCMBuffer);
                                        buf.flip();
                                    }
                                    if (mMixEnabled && mPlayer != null) {
                                        // The ring buffer is topped up with at most one decoded
                                        // buffer per read, and only when it holds less than one
                                        // read's worth. If it is still short, this chunk is
                                        // encoded without music.
                                        if (mAudioBufferRB.size() < readBytes) {
                                            byte[] tmpPCM = mPlayer.getDecodeBuffer();
                                            if (tmpPCM != null) {
                                                mAudioBufferRB.write(tmpPCM, 0, tmpPCM.length);
                                            }
                                        }

                                        if (mAudioBufferRB.size() >= readBytes) {
                                            // The mic and music arrays are always reallocated
                                            // together, so both match readBytes when the ring
                                            // buffer is read.
                                            if (mMicBuffer == null || mMicBuffer.length != readBytes) {
                                                mMicBuffer = new byte[readBytes];
                                                mMusicBuffer = new byte[readBytes];
                                            }
                                            buf.get(mMicBuffer);
                                            mAudioBufferRB.read(mMusicBuffer, 0, mMusicBuffer.length);

                                            // The mic array and the music array go to the native
                                            // mixer with gains 1.0 and the player's volume; the
                                            // returned array replaces the buffer contents.
                                            byte[] mixResult = TranscodingNative.audioMix(mMicBuffer, mMusicBuffer, mMicBuffer, 1.0f, mPlayer.volume);
                                            buf.clear();
                                            buf.put(mixResult);
                                            buf.flip();
                                        }
                                    }
                                    // Audio timestamps come from the same clock as video frames,
                                    // so the two tracks line up in the muxer.
                                    audioEncoder.encode(buf, readBytes, computePresentationTime());
                                    audioEncoder.drain();
                                }
                            }
                            // Reached once stopRec is set; the encoder gets a final call with no
                            // data before the record is stopped and released.
                            audioEncoder.encode(null, 0, computePresentationTime());
                        } finally {
                            // The nested finally blocks stop the record, then release it and the
                            // audio encoder, even when the loop throws.
                            audioRecord.stop();
                        }
                    } finally {
                        audioRecord.release();
                        audioEncoder.release();
                    }
                } else {
                    // No source produced an initialized AudioRecord, so the listener is told and
                    // the audio encoder is released without any audio being encoded.
                    notifyListenerError();
                    LogUtil.instance().e(TAG, "failed to initialize AudioRecord");
                    audioEncoder.release();
                }
            } catch (final Exception e) {
                // Exceptions end up here, so the cleanup and the audioFinished signal below still
                // run and handleStopRecording is not left waiting.
                LogUtil.instance().e(TAG, "AudioThread#run", e);
            }
            LogUtil.instance().v(TAG, "AudioThread:finished");
            callback = null;
            mPCMBuffer = null;
            if (mPlayer != null) {
                mPlayer.setListener(null);
                mPlayer = null;
                mMixEnabled = false;
                mAudioBufferRB = null;
                mMicBuffer = null;
                mMusicBuffer = null;
            }
            // This wakes handleStopRecording, which is blocked on audioFinishLock during a stop.
            synchronized (audioFinishLock) {
                audioFinished = true;
                audioFinishLock.notify();
            }
        }
    }

    /**
     * Settings for one recording, sent to the encoder thread inside MSG_START_RECORDING. timestamp
     * is added to a nanoTime difference, so it is treated as nanoseconds.
     */
    public static class EncoderConfig {
        private final File outputFile;
        private final int width;
        private final int height;
        private final int bitRate;
        private final int frameRate;
        private final EGLContext eglContext;
        private final long timestamp;
        private final AudioCallback audioCallback;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, int frameRate,
                             EGLContext eglContext, long timestamp, AudioCallback audioCallback) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.frameRate = frameRate;
            this.eglContext = eglContext;
            this.timestamp = timestamp;
            this.audioCallback = audioCallback;
        }

        @Override
        public String toString() {
            return "EncoderConfig: " + width + "x" + height + " " + bitRate
                    + " @" + frameRate + " to '" + outputFile.toString() + "' ctxt=" + eglContext;
        }
    }

    /**
     * Looper thread that owns the EGL context, the video encoder and all handler work; it runs
     * until MSG_QUIT or a forced quit.
     */
    private class EncoderThread extends Thread {
        EncoderThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // The handler must be created after Looper.prepare so that its messages run on this
            // thread. startRecording waits on handlerReady before using it.
            Looper.prepare();
            synchronized (readyLock) {
                handler = new EncoderHandler(TextureMovieEncoder.this);
                handlerReady = true;
                readyLock.notify();
            }

            // This call blocks here until the looper is quit.
            Looper.loop();

            LogUtil.instance().i(TAG, "Encoder thread exiting");
            // Clearing these lets a later startRecording start a new encoder thread.
            synchronized (readyLock) {
                handlerReady = encoderRunning = false;
                handler = null;
            }
        }
    }

    /**
     * Recording does not start until startRecording; useAudio decides whether an audio thread,
     * audio encoder and muxer audio track are created.
     */
    public TextureMovieEncoder(boolean useAudio) {
        stopped = false;
        state = 2;
        this.useAudio = useAudio;
    }

    public void startRecording(EncoderConfig config) {
        LogUtil.instance().i(TAG, "Encoder: startRecording()");
        // baseTime and startNanos are set before the running check, so a call that is then ignored
        // still moves the clock origin.
        state = 5;
        baseTime = config.timestamp;
        startNanos = System.nanoTime();
        synchronized (readyLock) {
            if (encoderRunning) {
                LogUtil.instance().w(TAG, "Encoder thread already running");
                return;
            }
            encoderRunning = true;
            new EncoderThread("TextureMovieVideoEncoder").start();
            // The audio thread starts at once but blocks on muxerLock until the encoder thread
            // runs prepareEncoders.
            if (useAudio) {
                audioThread = new AudioThread(config.audioCallback);
                audioThread.start();
                LogUtil.instance().w(TAG, "mAudioThread.start(),mTmpPlayer: " + tmpPlayer);
                if (tmpPlayer != null) {
                    audioThread.setMusicPlayer(tmpPlayer);
                    audioThread.setMixEnabled(tmpMixEnabled);
                    tmpPlayer = null;
                    tmpMixEnabled = false;
                }
            }

            // Interrupts are swallowed and the wait resumes; the loop leaves only once the encoder
            // thread has published its handler.
            while (!handlerReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ie) { }
            }
        }
        // The config is handled on the encoder thread, after any messages already queued there.
        handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, config));
    }

    public void stopRecording() {
        LogUtil.instance().i(TAG, "send MSG_STOP_RECORDING");
        // Stop and quit are queued behind any frames already queued, so those frames are drawn
        // first.
        handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));

        LogUtil.instance().i(TAG, "send MSG_QUIT");
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));

        synchronized (stopLock) {
            try {
                // The handler stops while it holds stopLock, so a stop it has begun is waited for
                // to its end. A handler that has not begun within 2 s is forced: stopping runs on
                // this thread with failure = true, the looper is quit, and the partial output file
                // is deleted.
                if (!stopped) {
                    stopLock.wait(2000);
                }
                if (!stopped) {
                    LogUtil.instance().w(TAG, "huawei not stop after 2s,so Forced to stop");
                    handleStopRecording(true);
                    // Quitting the looper lets EncoderThread.run clear handlerReady,
                    // encoderRunning and the handler.
                    handler.getLooper().quit();
                    // path was set by prepareEncoders for this recording.
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames that arrive before the handler exists, or that have a zero timestamp, are dropped
     * rather than queued.
     */
    public void queueFrame(float[] transform, long timestamp) {
        EncoderHandler handler;
        synchronized (readyLock) {
            if (!handlerReady) {
                return;
            }
            handler = this.handler;
        }

        if (transform == null) {
            // A null transform is replaced by a 16-element all-zero matrix.
            transform = new float[16];
        }
        if (timestamp == 0) {
            LogUtil.instance().w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        // The 64-bit timestamp is split into high and low 32-bit halves; for example, 0x100000005
        // becomes arg1 1 and arg2 5.
        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, transform));
    }

    /**
     * The id is stored on the encoder thread and used by each later drawFrame; before the handler
     * exists the call is ignored.
     */
    public void sendTextureId(int textureId) {
        EncoderHandler handler;
        synchronized (readyLock) {
            if (!handlerReady) {
                return;
            }
            handler = this.handler;
        }
        handler.sendMessage(handler.obtainMessage(MSG_TEXTURE_ID, textureId, 0, null));
    }

    /**
     * Synchronized because the audio thread and the encoder thread both call it. Returns
     * microseconds that always increase. With baseTime 5,000,000,000 ns and 2 ms elapsed, the
     * result is 5,002,000 µs. If a result would be 5,001,950 after a last value of 5,002,000, it
     * is clamped to 5,002,000 and then bumped to 5,002,100.
     */
    public synchronized long computePresentationTime() {
        long nowTime = System.nanoTime();
        long endTime = nowTime;

        // When baseTime is 0, raw nanoTime is used with no offset.
        if (baseTime != 0) {
            if (startNanos == 0) {
                startNanos = nowTime;
            }
            endTime = baseTime + (nowTime - startNanos);
        }
        long endTimeUs = endTime / 1000L;

        if (endTimeUs < lastTime) {
            endTimeUs = lastTime;
        }
        if (endTimeUs == lastTime) {
            endTimeUs += 100;
        }
        lastTime = endTimeUs;
        return endTimeUs;
    }

    /**
     * Carries no methods; the encoder casts listener to MediaRecordImpl for its callbacks, so any
     * listener set must be a MediaRecordImpl.
     */
    public interface EncoderListener {

    }

    /**
     * Holds the encoder weakly, and drops messages once the encoder has been collected.
     */
    private static class EncoderHandler extends Handler {
        private WeakReference<TextureMovieEncoder> encoderRef;

        public EncoderHandler(TextureMovieEncoder encoder) {
            encoderRef = new WeakReference<TextureMovieEncoder>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            // Frame and texture-id messages, which arrive once per frame, are left out of this
            // log.
            if (what != MSG_FRAME_AVAILABLE && what != MSG_TEXTURE_ID) {
                LogUtil.instance().i(TAG, "handleMessage what: " + what);
            }

            TextureMovieEncoder encoder = encoderRef.get();
            if (encoder == null) {
                LogUtil.instance().w(TAG, "VideoEncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    LogUtil.instance().i(TAG, "handler MSG_STOP_RECORDING");
                    // The stop runs while holding stopLock, and notify wakes the timed wait in
                    // stopRecording.
                    synchronized (encoder.stopLock) {
                        encoder.handleStopRecording(false);
                        encoder.stopped = true;
                        encoder.stopLock.notify();
                    }
                    break;
                case MSG_FRAME_AVAILABLE:
                    // arg2 is masked so its sign bit does not spread into the high half; for
                    // example, arg1 0 and arg2 -1 give 0xFFFFFFFF, not -1.
                    long timestamp = (((long) inputMessage.arg1) << 32) | (((long) inputMessage.arg2) & 0xffffffffL);
                    encoder.drawFrame((float[]) obj, timestamp);
                    break;
                case MSG_TEXTURE_ID:
                    encoder.textureId = inputMessage.arg1;
                    break;
                case MSG_UPDATED_SHARED_CONTEXT:
                    encoder.handleSharedContextUpdate((EGLContext) inputMessage.obj);
                    break;
                case MSG_QUIT:
                    LogUtil.instance().i(TAG, "handler MSG_QUIT");
                    // Ending the loop lets EncoderThread.run clear handler state, so a later
                    // startRecording can start a new thread.
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }

        }
    }

    private void notifyListenerError() {
        // The cast throws ClassCastException for any listener that is not a MediaRecordImpl.
        if (listener != null) {
            ((MediaRecordImpl) listener).onAudioNoPermission();
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        LogUtil.instance().i(TAG, "handleStartRecording " + config);
        // prepareEncoders also releases the waiting audio thread, so stopRec is cleared before
        // it.
        this.config = config;
        stopRec = false;
        prepareEncoders(
                config.eglContext,
                config.width, config.height,
                config.bitRate, config.frameRate,
                config.outputFile);

        // Reached only if prepareEncoders returned, because an IOException there is rethrown on
        // this thread.
        if (listener != null) {
            ((MediaRecordImpl) listener).onStartSuccess();
        }
    }

    /**
     * Pending encoder output is drained first, without ending the stream. The texture is then
     * drawn with the given transform and the surface is swapped with a presentation time in
     * nanoseconds.
     */
    private void drawFrame(float[] transform, long timestamp) {
        try {
            videoEncoder.drain(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            GLES20.glViewport(0, 0, config.width, config.height);
            // The class-level lock serializes this draw across all TextureMovieEncoder instances
            // and any other code that locks the class.
            synchronized (TextureMovieEncoder.class) {
                // 渲染一帧数据来编码
                fullFrameRect.drawFrame(textureId, transform);
            }
            // The clock's microseconds times 1000 give nanoseconds. Without audio, the queued
            // timestamp is scaled by the same factor.
            long presentationTimeUs = computePresentationTime() * 1000;
            if (!useAudio) {
                presentationTimeUs = timestamp * 1000;
            }
            inputSurface.setPresentationTime(presentationTimeUs);
            inputSurface.swapBuffers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the video stream, releases the encoder and GL objects, then, with audio, sets stopRec
     * and waits for the audio thread to finish. The listener gets onStopSuccess(true) for a normal
     * stop and false for a forced one.
     */
    private void handleStopRecording(boolean failure) {
        LogUtil.instance().i(TAG, "handleStopRecording");
        try {
            LogUtil.instance().i(TAG, "handleStopRecording mVideoEncoder stop force: " + failure);
            // failure is passed to the final drain, so a forced stop drains differently from a
            // normal one.
            videoEncoder.drain(true, failure);
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoEncoder.release();

        //release gpu resource
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (fullFrameRect != null) {
            fullFrameRect.release(false);
            fullFrameRect = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if (useAudio) {
            // This ends the audio capture loop; the wait below returns once the audio thread has
            // released its record and encoder.
            stopRec = true;
            LogUtil.instance().i(TAG, "handleStopRecording mAudioEncoder stop");

            synchronized (audioFinishLock) {
                while (!audioFinished) {
                    try {
                        LogUtil.instance().i(TAG, "handleStopRecording wait");
                        audioFinishLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reset so that the next recording's stop waits for its own audio thread.
        audioFinished = false;

        if (listener != null) {
            LogUtil.instance().i(TAG, "handleStopRecording call listener onStopSuccess");
            ((MediaRecordImpl) listener).onStopSuccess(!failure);
        }
        LogUtil.instance().i(TAG, "handleStopRecording onStopSuccess");
    }

    /**
     * Rebuilds GL state on a new shared context. The window surface, draw program and EglCore tied
     * to the old context are released first, then a new EglCore is created. The same window
     * surface is recreated on it and made current before a new draw program is built.
     */
    private void handleSharedContextUpdate(EGLContext sharedContext) {
        LogUtil.instance().i(TAG, "handleUpdatedSharedContext " + sharedContext);

        inputSurface.releaseEglSurface();
        fullFrameRect.release(false);
        eglCore.release();

        eglCore = new EglCore(sharedContext, 1);
        inputSurface.recreate(eglCore);
        inputSurface.makeCurrent();

        fullFrameRect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
    }

    /**
     * Builds the muxer and encoders, releases the waiting audio thread, then sets up the EGL
     * context and window surface that drawFrame renders into.
     */
    private void prepareEncoders(EGLContext sharedContext, int width, int height, int bitRate,
                                 int fps, File outputFile) {
        try {
            path = outputFile.toString();
            // The muxer is told whether an audio track will be added, so it can wait for both
            // tracks.
            muxer = new Muxer(outputFile.toString(), useAudio);
            videoEncoder = new VideoEncoder(width, height, bitRate, fps, muxer);
            if (useAudio) {
                audioEncoder = new AudioEncoder(muxer);
            }
            // The notify comes after audioEncoder is assigned, so the released audio thread finds
            // the encoder in place.
            synchronized (muxerLock) {
                muxerReady = true;
                muxerLock.notify();
            }
        } catch (final IOException ioe) {
            // The IOException is rethrown unchecked on the encoder thread; the GL setup below and
            // the start callback are skipped.
            throw new RuntimeException(ioe);
        }

        eglCore = new EglCore(sharedContext, 1);
        // The window surface wraps the video encoder's input surface, so each swapBuffers sends a
        // frame to the encoder.
        inputSurface = new WindowSurface(eglCore, videoEncoder.surface, true);
        inputSurface.makeCurrent();

        fullFrameRect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));

        // With audio, the audio thread sets the state once capture starts instead.
        if (!useAudio) {
            state = 1;
        }
    }
}
