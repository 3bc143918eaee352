/*
 * Robolectric tests that drive MediaRecord through a fresh RecordHarness per test and check
 * results by waiting for the MessageHandler codes the harness collects. Each test first starts a
 * preview and waits for MSG_START_PREVIEW_FINISHED, and only then starts a recording, because a
 * recording started without an open camera is refused. Calls such as stopRecord, snapshots and
 * camera switches are then checked through their result messages, the encoder format the shadow
 * codec captures, the written file and fields of MediaRecordImpl. The licence flag, the shadow
 * microphone source and the LogUtil writer are static, so tearDown resets them through close and
 * also drops the codecs registered with ShadowMediaCodec.
 */
package com.netease.transcoding.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.media.manager.VideoManager;
import app.verify.VerifyManager;

import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.render.NeteaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaRecordTest {
    // RecordImpl makes the directories of the output path relative to the working directory (on
    // the device that is "/"), so the tests record to a relative path under target/.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    /**
     * Rebuilt in setUp for each test, so no message or MediaRecord state carries over between
     * tests.
     */
    private RecordHarness h;
    private MediaRecord record;
    private NeteaseView view;

    @Before
    public void setUp() {
        h = new RecordHarness();
        record = h.record;
        view = new NeteaseView(h.context);
    }

    @After
    public void tearDown() throws Exception {
        h.close();
        // Removes encoders added with addEncoder, so a later test does not reuse this test's
        // capturing codec.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void previewMeasuresRatesAndRecordsAnMp4() throws Exception {
        AtomicReference<MediaFormat> videoFormat = new AtomicReference<>();
        // Registers an AVC encoder with 512-byte input and output buffers that copies each input
        // to the output and keeps the MediaFormat passed to configure. The test can then check
        // what the recorder asked of the encoder.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        videoFormat.set(format);
                    }
                }));
        File out = new File(tmp.getRoot(), "clip/out.mp4");

        record.startRecord(out.getPath());
        // Without a preview there is no camera, so startRecord reports an error message instead of
        // starting.
        assertEquals("camera not opened", h.await(MessageHandler.MSG_START_RECORD_ERROR));

        record.startVideoPreviewEx(view, false, RecordHarness.para(640, 480, 15, 600_000));
        h.await(MessageHandler.MSG_START_PREVIEW_FINISHED);
        // The camera turns its frames upright: portrait frames of 480x640.
        assertEquals(480, record.getCameraWidth());
        assertEquals(640, record.getCameraHeight());
        // All three rates must fall in the 10 to 20 window of near15 at once; the window gives
        // slack for timing jitter in the test JVM.
        RecordHarness.waitFor("a second of frames at about 15 fps", () -> near15(record.getCameraFps())
                && near15(record.getDecimatedFps()) && near15(record.getRenderFps()));

        record.startRecord(out.getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        // micReads counts reads of the harness microphone. At 2048 bytes a read, it sleeps
        // 2048*1000/88200 = 23 ms, so 20 reads are about half a second of audio.
        RecordHarness.waitFor("the microphone to be recorded", () -> h.micReads.get() > 20);
        record.stopRecord();
        // The stop message carries true once the file has been finished.
        assertEquals(true, h.await(MessageHandler.MSG_STOP_RECORD_FINISHED));
        assertTrue(out.length() > 0);
        // The para's rate and bitrate reach the encoder; the portrait recording swaps the size.
        assertEquals(15, videoFormat.get().getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(600_000, videoFormat.get().getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(480, videoFormat.get().getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(640, videoFormat.get().getInteger(MediaFormat.KEY_HEIGHT));
    }

    private static boolean near15(float fps) {
        return fps > 10 && fps < 20;
    }

    /** A microphone whose reads take as long as a real one's, or 3 s each while slow is set. */
    private static void mic(AtomicBoolean slow, boolean shortEverySecondRead) {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                // With short reads on, reads 2, 4, 6 and so on report 1000 bytes and the others
                // report the full size asked.
                int read = shortEverySecondRead && reads.incrementAndGet() % 2 == 0 ? 1000 : size;
                try {
                    // Paces a read like 16-bit mono at 44100 Hz: bytes / (2 * 44100) seconds, so
                    // 1000 bytes sleep 11 ms. While slow is set, every read sleeps 3 s instead.
                    Thread.sleep(slow.get() ? 3000 : read * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread reading the microphone can still
                    // see that it was interrupted.
                    Thread.currentThread().interrupt();
                }
                return read;
            }
        });
    }

    @Test
    public void shortMicReadsAfterFullOnesStillReachTheAudioCallback() throws Exception {
        mic(new AtomicBoolean(), true);
        List<Integer> lengths = Collections.synchronizedList(new ArrayList<>());
        record.setAudioRawDataCB((data, length, sampleRate, bits, bytesPerSample) -> lengths.add(length));
        record.startVideoPreviewEx(view, false, RecordHarness.para(480, 360, 15, 300_000));
        h.await(MessageHandler.MSG_START_PREVIEW_FINISHED);
        record.startRecord(new File(tmp.getRoot(), "short.mp4").getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        RecordHarness.waitFor("ten reads", () -> lengths.size() >= 10);
        // The callback must receive the 1000-byte short reads with their own length, and the full
        // 2048-byte reads too.
        assertTrue(lengths.contains(1000) && lengths.contains(2048));
    }

    @Test
    public void aStopThatWaitsOverTwoSecondsForTheMicrophoneRunsOnceAndKeepsTheFile() throws Exception {
        AtomicBoolean slow = new AtomicBoolean();
        mic(slow, false);
        File out = new File(tmp.getRoot(), "slow.mp4");
        record.startVideoPreviewEx(view, false, RecordHarness.para(480, 360, 15, 300_000));
        h.await(MessageHandler.MSG_START_PREVIEW_FINISHED);
        record.startRecord(out.getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        // Waits until the recorder reports state 1 before slowing the microphone, so the 3 s read
        // falls inside a running recording.
        RecordHarness.waitFor("recording to run", () -> record.mMediaRecordImpl.session.recorder.isState(1));
        slow.set(true);
        // stopRecord runs on its own thread because it may block behind a 3 s read. Meanwhile
        // await keeps idling the main looper so that the stop message can be delivered.
        Thread stopper = new Thread(record::stopRecord);
        stopper.start();
        assertEquals(true, h.await(MessageHandler.MSG_STOP_RECORD_FINISHED));
        stopper.join(10_000);
        // The stopper must have returned within the 10 s join, so stopRecord does not hang on the
        // slow read.
        assertFalse(stopper.isAlive());
        assertTrue(out.length() > 0);
    }

    @Test
    public void illegalParaAndMissingLicenceAreRefused() {
        // A width of 100 against a height of 480 is refused, and no capture object is created.
        record.startVideoPreviewEx(view, false, RecordHarness.para(100, 480, 15, 600_000));
        assertEquals("startPreview failed because videoPara illegal", h.await(MessageHandler.MSG_START_CAMERA_ERROR));
        assertNull(record.mMediaRecordImpl.capture);

        // With the licence flag cleared, startRecord fails verification and no session is made.
        VerifyManager.Holder.INSTANCE.verified = false;
        record.startRecord(new File(tmp.getRoot(), "out.mp4").getPath());
        assertEquals("appkey illegal", h.await(MessageHandler.MSG_INIT_RECORD_VERIFY_ERROR));
        assertNull(record.mMediaRecordImpl.session);
    }

    @Test
    public void cameraControlsSwitchFlashSnapshotZoomAndExposure() {
        // The flash refusal that follows shows that this preview opens the front camera, which has
        // no flash in the camera used here.
        record.startVideoPreview(view, true, MediaRecord.VideoQuality.HIGH, false);
        h.await(MessageHandler.MSG_START_PREVIEW_FINISHED);

        // In portrait the snapshot of the 640x480 preview stands upright, like the recording.
        assertTrue(record.startCapture());
        Bitmap shot = (Bitmap) h.await(MessageHandler.MSG_START_CAPTURE_FINISHED);
        assertEquals("480x640", shot.getWidth() + "x" + shot.getHeight());
        // Removed so that the next await waits for a new snapshot rather than returning this one.
        h.messages.remove(MessageHandler.MSG_START_CAPTURE_FINISHED);
        record.setCameraFlashPara(true);
        h.await(MessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH);
        record.switchCamera();
        // The switch reports false, meaning the back camera, on which the flash below can be
        // turned on.
        assertEquals(false, h.await(MessageHandler.MSG_SWITCH_CAMERA_FINISHED));
        // Cleared so that the check below proves no further flash refusal arrives.
        h.messages.remove(MessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH);
        record.setCameraFlashPara(true);
        assertTrue(record.mMediaRecordImpl.capture.camera.flashOn);

        assertTrue(record.startCapture());
        // A second snapshot asked while the first is still pending is refused.
        assertFalse(record.startCapture());
        shot = (Bitmap) h.await(MessageHandler.MSG_START_CAPTURE_FINISHED);
        assertEquals("480x640", shot.getWidth() + "x" + shot.getHeight());
        assertFalse(h.messages.containsKey(MessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH));

        // Both values lie inside the camera's ranges (zoom 0 to 30, exposure -4 to 4), so they
        // read back unclamped.
        record.setCameraZoomPara(7);
        assertEquals(7, record.getCameraZoomValue());
        record.setExposureCompensation(-2);
        assertEquals(-2, record.getExposureCompensation());
        // Without a raw-data callback there is no GL task thread.
        assertFalse(record.postOnGLThread(() -> { }));
    }

    @Test
    public void rawDataCallbacksGetFramesAndPcmAndUnInitReleasesAll() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        AtomicReference<String> frameError = new AtomicReference<>();
        record.setCaptureRawDataCB((data, format, width, height, orientation) -> {
            // An NV21 frame of 480x360 holds 172800 luma bytes plus half as many chroma bytes,
            // 259200 in all. Any other format, size or length is kept as an error to assert after
            // the run.
            if (format != ImageFormat.NV21 || width != 480 || height != 360 || data.length != 480 * 360 * 3 / 2) {
                frameError.set(format + " " + width + "x" + height + " " + data.length);
            }
            frames.incrementAndGet();
            return 1;
        });
        AtomicInteger pcm = new AtomicInteger();
        AtomicReference<String> pcmError = new AtomicReference<>();
        record.setAudioRawDataCB((data, length, sampleRate, bits, bytesPerSample) -> {
            // Rebuilds the first 16-bit little-endian sample. The harness microphone writes MIC
            // low byte first, so the result must equal MIC.
            short first = (short) ((data[0] & 0xff) | (data[1] << 8));
            if (sampleRate != 44100 || bits != 16 || first != RecordHarness.MIC) {
                pcmError.set(sampleRate + " " + bits + " " + first);
            }
            pcm.addAndGet(length);
        });
        record.startVideoPreviewEx(view, false, RecordHarness.para(480, 360, 15, 300_000));
        h.await(MessageHandler.MSG_START_PREVIEW_FINISHED);
        RecordHarness.waitFor("frames", () -> frames.get() > 3);
        assertTrue(record.startCapture());
        Bitmap shot = (Bitmap) h.await(MessageHandler.MSG_START_CAPTURE_FINISHED);
        assertEquals("360x480", shot.getWidth() + "x" + shot.getHeight());

        AtomicReference<String> taskThread = new AtomicReference<>();
        // With a raw-data callback set, postOnGLThread is accepted and runs the task on the thread
        // named OtherEffectThread.
        assertTrue(record.postOnGLThread(() -> taskThread.set(Thread.currentThread().getName())));
        RecordHarness.waitFor("the GL task", () -> taskThread.get() != null);
        assertEquals("OtherEffectThread", taskThread.get());

        record.startRecord(new File(tmp.getRoot(), "raw.mp4").getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        // Waits for more than ten 2048-byte reads, 20480 bytes of PCM, before stopping.
        RecordHarness.waitFor("PCM", () -> pcm.get() > 10 * 2048);
        record.stopRecord();
        assertEquals(true, h.await(MessageHandler.MSG_STOP_RECORD_FINISHED));
        assertNull(frameError.get());
        assertNull(pcmError.get());

        // References are taken before unInit because unInit sets mMediaRecordImpl to null.
        VideoManager capture = record.mMediaRecordImpl.capture;
        CameraVideoCapturer camera = capture.camera;
        Thread cameraThread = camera.captureThread;
        Thread taskLooper = capture.handler.getLooper().getThread();
        record.unInit();
        assertNull(record.mMediaRecordImpl);
        assertFalse(camera.capturing);
        // Both the camera's capture thread and the task looper's thread have to end after unInit;
        // the test fails if they are still alive after 20 s.
        RecordHarness.waitFor("threads to end", () -> !cameraThread.isAlive() && !taskLooper.isAlive());
        assertNull(capture.handler);
        assertFalse(record.postOnGLThread(() -> { }));
    }
}
