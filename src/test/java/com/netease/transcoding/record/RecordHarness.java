/*
 * Runs the MediaRecord tests against one MediaRecord and records every message it sends, for the
 * tests to wait on. handleMessage keeps only the latest data for each code, so a repeated code
 * overwrites the earlier one; tests remove a code before waiting for it again. waitFor idles the
 * main looper and polls every 20 ms for up to 20 s, and await builds on it. close stops a
 * recording still running and waits for its stop message. In a finally block it then releases the
 * MediaRecord and resets the static microphone source, licence flag and log writer, so the next
 * test starts from scratch.
 */
package com.netease.transcoding.record;

import static org.junit.Assert.fail;

import android.content.Context;

import app.media.manager.MediaRecordImpl;
import app.verify.VerifyManager;

import com.netease.transcoding.util.LogUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Shared by the MediaRecord tests: a MediaRecord behind the licence flag, a MessageHandler that
 * keeps what it gets, and a microphone that hands out one constant sample at the pace of a real one.
 */
class RecordHarness implements MessageHandler {
    static final short MIC = 1000;

    final Context context = RuntimeEnvironment.getApplication();
    final Map<Integer, Object> messages = Collections.synchronizedMap(new HashMap<>());
    final AtomicInteger micReads = new AtomicInteger();
    final MediaRecord record;

    RecordHarness() {
        // Sets the licence flag so that startRecord passes verification; close clears it again.
        VerifyManager.Holder.INSTANCE.verified = true;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                // Writes MIC into each 2-byte pair, low byte first; the i + 1 < size test leaves a
                // last odd byte unwritten.
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.put(i, (byte) MIC);
                    buffer.put(i + 1, (byte) (MIC >> 8));
                }
                micReads.incrementAndGet();
                try {
                    // Sleeps as long as a real microphone takes to fill size bytes of 16-bit audio
                    // at 44100 Hz, e.g. 2048 bytes take 23 ms.
                    Thread.sleep(size * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        MediaRecord.MediaRecordPara para = new MediaRecord.MediaRecordPara();
        para.setContext(context);
        para.setAppKey("test-key");
        para.setMessageHandler(this);
        record = new MediaRecord(para);
    }

    @Override
    public void handleMessage(int type, Object data) {
        messages.put(type, data);
    }

    /** Runs the main looper (where messages are delivered) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling first delivers messages posted to the main looper, so handleMessage has run
            // before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns at once if the code is already present, even from an earlier call; callers remove a
     * code first when they need a new message.
     */
    Object await(int code) {
        waitFor("message " + code, () -> messages.containsKey(code));
        return messages.get(code);
    }

    static MediaRecord.VideoPara para(int width, int height, int fps, int bitrate) {
        MediaRecord.VideoPara para = new MediaRecord.VideoPara();
        para.setWidth(width);
        para.setHeight(height);
        para.setFps(fps);
        para.setBitrate(bitrate);
        return para;
    }

    /** Ends a recording still running, releases the MediaRecord and resets the shared singletons. */
    void close() throws IOException {
        try {
            MediaRecordImpl impl = record.mMediaRecordImpl;
            if (impl != null && impl.session != null && impl.session.recorder != null) {
                // Drops an older stop message so that the await below waits for this stop.
                messages.remove(MSG_STOP_RECORD_FINISHED);
                waitFor("recording to run", () -> impl.session.recorder.isState(1));
                record.stopRecord();
                await(MSG_STOP_RECORD_FINISHED);
            }
        } finally {
            // Runs even when stopping fails or times out, so every test still releases the
            // MediaRecord and resets the shared state.
            record.unInit();
            ShadowAudioRecord.clearSource();
            VerifyManager.Holder.INSTANCE.verified = false;
            LogUtil log = LogUtil.instance();
            // Closes the log writer and sets it to null while holding the LogUtil instance's lock.
            synchronized (log) {
                if (log.mWriter != null) {
                    log.mWriter.close();
                    log.mWriter = null;
                }
            }
        }
    }
}
