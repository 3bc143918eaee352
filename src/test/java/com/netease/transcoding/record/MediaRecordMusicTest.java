/*
 * Tests background music in the recorder: playback control through MediaPlayer, and mixing of the
 * decoded music into the microphone audio that reaches the audio encoder while headphones are
 * plugged in. Robolectric shadows stand in for media: a decoder that copies its input, an
 * extractor shadow that records seek targets and can rewind, and, in recording tests, an encoder
 * that turns its input back into shorts. Music tracks are constant stereo PCM, so each encoded
 * chunk can be classified by the single sample value it repeats. This tells mixed chunks apart
 * from microphone-only ones. RecordHarness supplies the recorder, the context, the waits and the
 * count of microphone reads, and is closed after each test.
 */
package com.netease.transcoding.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import app.media.manager.MediaRecordImpl;

import com.netease.vcloud.video.render.NeteaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecordMusicTest.SeekingExtractor.class)
public class MediaRecordMusicTest {
    /** The host's extractor, which also tells where it was last moved to and goes back to 0. */
    @Implements(MediaExtractor.class)
    public static class SeekingExtractor extends ShadowMediaExtractor {
        /**
         * Last seek target in microseconds, -1 until a seek; volatile so a write on another thread
         * is seen by the test's read.
         */
        static volatile long lastSeekUs = -1;

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            lastSeekUs = timeUs;
            if (timeUs == 0) {
                // A seek to 0 resets every track's read position in the shadow, reached by
                // reflection, so a looped track can be read again from the start; other targets
                // are only recorded.
                Arrays.fill(ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions"), 0);
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    private RecordHarness h;
    private MediaRecord record;
    private String music;

    @Before
    public void setUp() throws Exception {
        h = new RecordHarness();
        record = h.record;
        // Reset because the field is static and survives from earlier tests.
        SeekingExtractor.lastSeekUs = -1;
        // 4 << 20 bytes is 4 MiB of PCM: 4194304 / (44100 * 4) is about 23.8 s of stereo sound.
        music = track("music.m4a", 44100, 4 << 20);
        // The decoder copies input to output, so the track's bytes come out as PCM; buffers of
        // 4096 bytes hold 1024 stereo samples.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /**
     * Stereo music of the given PCM size, left 3000 and right 1000: one channel of 2000 once
     * downmixed. Decoded in chunks of 1024 stereo samples, as an AAC decoder gives them.
     */
    private String track(String name, int sampleRate, int bytes) throws Exception {
        String path = tmp.newFile(name).getPath();
        DataSource source = DataSource.toDataSource(path);
        // The player is told the track lasts 60000 ms whatever the PCM length, which only the
        // extractor serves.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60_000, 0));
        byte[] pcm = new byte[bytes];
        // Each 4-byte frame is left 3000 then right 1000, low byte first.
        for (int i = 0; i < pcm.length; i += 4) {
            pcm[i] = (byte) 3000;
            pcm[i + 1] = (byte) (3000 >> 8);
            pcm[i + 2] = (byte) 1000;
            pcm[i + 3] = (byte) (1000 >> 8);
        }
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 2), pcm);
        return path;
    }

    @After
    public void tearDown() throws Exception {
        h.close();
        // Codecs registered in a test are cleared so the next test starts without them.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void playPauseResumeSeekVolumeAndStop() {
        // -1 while no music is loaded; a second start while playing returns false.
        assertEquals(-1, record.getMusicDuration());
        assertTrue(record.startPlayMusic(music, true));
        assertFalse(record.startPlayMusic(music, true));
        MediaPlayer player = record.mMediaRecordImpl.music.player;
        assertTrue(player.isPlaying());
        assertEquals(60_000, record.getMusicDuration());
        // Advancing the main looper by 1500 ms moves the shadow player's position by the same
        // amount.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(1500, record.getMusicCurrentPosition());

        record.musicSeekTo(20_000);
        ShadowLooper.idleMainLooper();
        assertEquals(20_000, record.getMusicCurrentPosition());
        // The seek in milliseconds is passed on to the extractor in microseconds: 20000 ms becomes
        // 20000000.
        assertEquals(20_000_000L, SeekingExtractor.lastSeekUs);

        assertTrue(record.setMusicVolume(0.25f));
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);
        // The volume is kept on the music object as well as set on the player.
        assertEquals(0.25f, record.mMediaRecordImpl.music.volume, 0f);

        assertTrue(record.pausePlayMusic());
        assertFalse(player.isPlaying());
        // While paused, position and duration read -1. A volume set during the pause is on the
        // player after resume, and the position resumes at 20000.
        assertEquals(-1, record.getMusicCurrentPosition());
        assertEquals(-1, record.getMusicDuration());
        assertTrue(record.setMusicVolume(0.2f));
        assertTrue(record.resumePlayMusic());
        assertTrue(player.isPlaying());
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(20_000, record.getMusicCurrentPosition());

        assertTrue(record.stopPlayMusic());
        // stop puts the player into END; a second stop returns false with nothing playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(-1, record.getMusicCurrentPosition());
        assertFalse(record.stopPlayMusic());
        assertTrue(record.startPlayMusic(music, false));
        MediaPlayer second = record.mMediaRecordImpl.music.player;
        // unInit also releases a player started without looping.
        record.unInit();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /**
     * Headphones in, an audio encoder that keeps what it is given and a running preview; returns
     * the encoded chunks, which fill once recording starts.
     */
    private List<short[]> previewWithHeadphones() {
        ((AudioManager) h.context.getSystemService(AudioManager.class)).setWiredHeadsetOn(true);
        // count locks on the list itself, which is the synchronizedList's monitor, so it iterates
        // without racing the encoder's adds.
        List<short[]> encoded = Collections.synchronizedList(new ArrayList<>());
        // Input buffers of 512 bytes: a microphone read of 2048 bytes takes four.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            // Rebuilds little-endian shorts; the signed high byte shifted by 8 keeps each sample's
            // sign.
            short[] samples = new short[in.remaining() / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((in.get() & 0xff) | (in.get() << 8));
            }
            encoded.add(samples);
        }));
        record.startVideoPreviewEx(new NeteaseView(h.context), false, RecordHarness.para(480, 360, 15, 300_000));
        h.await(MessageHandler.MSG_START_PREVIEW_FINISHED);
        return encoded;
    }

    @Test
    public void recordingMixesTheMusicWhileItGoesToHeadphones() {
        Application app = (Application) h.context;
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        List<short[]> encoded = previewWithHeadphones();
        assertTrue(record.startPlayMusic(music, true));
        record.setMusicVolume(0.5f);

        record.startRecord(new File(tmp.getRoot(), "mix.mp4").getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        // Microphone 1000 plus the music's 2000 at volume 0.5.
        RecordHarness.waitFor("mixed audio", () -> count(encoded, 0, 2000) >= 20);

        // The headphones are pulled: the microphone hears the music now, so it is no longer mixed.
        audio.setWiredHeadsetOn(false);
        // The broadcast is delivered when the main looper runs.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        // Four more chunks, one microphone read's worth, are skipped, since audio read before the
        // unplug may still be encoded after it.
        int unplugged = encoded.size() + 4;
        RecordHarness.waitFor("audio after the unplug", () -> encoded.size() >= unplugged + 20);
        assertEquals(0, count(encoded, unplugged, 2000));
        // Each chunk after that point is microphone alone.
        assertEquals(encoded.size() - unplugged, count(encoded, unplugged, RecordHarness.MIC));
        assertEquals("every chunk is mixed or microphone alone",
                encoded.size(), count(encoded, 0, 2000) + count(encoded, 0, RecordHarness.MIC));

        // Player and receiver are captured before stopping, because stopping clears music and
        // musicManager.
        MediaRecordImpl impl = record.mMediaRecordImpl;
        MediaPlayer player = impl.music.player;
        BroadcastReceiver receiver = impl.musicManager.receiver;
        record.stopRecord();
        // Each microphone read is 2048 bytes, 1024 samples, so the encoded sample total below must
        // be reads times 1024, with none dropped or doubled.
        assertEquals(true, h.await(MessageHandler.MSG_STOP_RECORD_FINISHED));
        // All of every microphone read was encoded.
        assertEquals(h.micReads.get() * 1024, encoded.stream().mapToInt(c -> c.length).sum());
        // Stopping the recording also released the music: both references are null, the player is
        // in END and the manager's receiver is no longer registered.
        assertNull(impl.music);
        assertNull(impl.musicManager);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == receiver));
    }

    @Test
    public void loopedMusicIsMixedOnEveryPass() throws Exception {
        // Half a second of music, 86 encoded chunks of 256 samples a pass, mixed at volume 1.
        List<short[]> encoded = previewWithHeadphones();
        // 88200 bytes are 22050 stereo frames, 0.5 s at 44100 Hz, downmixed to 22050 samples that
        // fill 86 chunks of 256. At volume 1 a mixed chunk holds 1000 + 2000 = 3000.
        assertTrue(record.startPlayMusic(track("short.m4a", 44100, 88200), true));
        record.startRecord(new File(tmp.getRoot(), "mix.mp4").getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        // More than 258 mixed chunks needs a third pass, which relies on the seek to 0 rewinding
        // the extractor.
        RecordHarness.waitFor("three passes mixed", () -> count(encoded, 0, 3000) > 3 * 86);
    }

    @Test
    public void onlyPlayingMusicIsMixed() {
        List<short[]> encoded = previewWithHeadphones();
        assertTrue(record.startPlayMusic(music, true));
        // The music is paused before recording starts, and a headset plug broadcast is sent during
        // recording; the microphone alone must still be encoded.
        assertTrue(record.pausePlayMusic());
        record.startRecord(new File(tmp.getRoot(), "mix.mp4").getPath());
        h.await(MessageHandler.MSG_START_RECORD_FINISHED);
        h.context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        RecordHarness.waitFor("audio", () -> encoded.size() >= 40);
        assertEquals("the microphone alone", 0, count(encoded, 0, 3000));

        // Resuming makes later chunks mixed without restarting the recording.
        assertTrue(record.resumePlayMusic());
        RecordHarness.waitFor("mixed audio", () -> count(encoded, 0, 3000) >= 20);
        // Music started while recording is mixed too.
        assertTrue(record.stopPlayMusic());
        // The +4 skips chunks that may have been read before the restart, as after the unplug
        // above.
        int restarted = encoded.size() + 4;
        assertTrue(record.startPlayMusic(music, true));
        RecordHarness.waitFor("mixed audio again", () -> count(encoded, restarted, 3000) >= 20);
    }

    @Test
    public void musicIsHandedOverAt44100Hz() throws Exception {
        // Ten chunks of 1024 samples: at 48000 Hz they last as long as 9408 samples at 44100 Hz.
        for (int rate : new int[] {48000, 44100}) {
            assertTrue(record.startPlayMusic(track(rate + ".m4a", rate, 10 * 4096), false));
            int samples = 0;
            for (int i = 0; i < 30; i++) {
                byte[] chunk = record.mMediaRecordImpl.music.getDecodeBuffer();
                // A null chunk adds nothing; thirty calls leave room for such calls around the ten
                // real chunks.
                for (int j = 0; chunk != null && j < chunk.length; j += 2, samples++) {
                    assertEquals(2000, (short) ((chunk[j] & 0xff) | (chunk[j + 1] << 8)));
                }
            }
            // The tolerance of 1 allows for rounding in the resampled count.
            assertEquals(10240 * 44100.0 / rate, samples, 1);
            assertTrue(record.stopPlayMusic());
        }
    }

    /** How many chunks from the index on hold nothing but the given sample. */
    private static int count(List<short[]> chunks, int from, int sample) {
        // An empty chunk is not counted, and a start index past the end yields zero.
        int n = 0;
        synchronized (chunks) {
            for (short[] chunk : chunks.subList(Math.min(from, chunks.size()), chunks.size())) {
                boolean all = chunk.length > 0;
                for (short s : chunk) {
                    all &= s == sample;
                }
                n += all ? 1 : 0;
            }
        }
        return n;
    }
}
