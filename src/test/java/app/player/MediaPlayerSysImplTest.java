/*
 * Robolectric tests for the MediaPlayerAPI instance, using shadowed MediaPlayer and
 * MediaMetadataRetriever. file registers a path's metadata and a 1-second media entry. started
 * runs init and start and idles the main looper until the player is STARTED, and idle advances
 * simulated time to move playback along. The tests cover the argument and file checks in init,
 * looping one file, taking several files in turn, moving on after an error, pause, resume, volume
 * and stop, and the colour setters together with the release in unInit. tearDown calls unInit
 * after each test so the shared instance starts every test released.
 */
package app.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import com.netease.transcoding.player.MediaPlayerAPI;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerSysImplTest {
    private final MediaPlayerAPI api = MediaPlayerAPI.getInstance();
    /**
     * The same object as api, cast so tests can read mediaPlayer and decoder directly.
     */
    private final MediaPlayerSysImpl impl = (MediaPlayerSysImpl) api;
    private final Context context = RuntimeEnvironment.getApplication();
    private NeteaseView view;

    @Before
    public void setUp() {
        view = new NeteaseView(context);
        // The shadow player has no video size of its own: report the one the files are registered with.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Set on every shadow player created, so each player reports 640x360 whatever file it
            // plays; the sizes given to file affect only the retriever.
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
    }

    @After
    public void tearDown() {
        api.unInit();
    }

    /** A file the retriever reports with the given video size (none when width is 0), 1 s long. */
    private static String file(String path, int width, int height) {
        // Every file is reported with audio; the video keys are added only when width is above 0.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
        if (width > 0) {
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "" + width);
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "" + height);
        }
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so prepare
        // completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return path;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer started(String... files) {
        assertTrue(api.init(context, files, view));
        assertTrue(api.start());
        MediaPlayer player = impl.mediaPlayer;
        // start leaves the player PREPARING until the main looper runs; idle(0) then lets it reach
        // STARTED.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        return shadowOf(player);
    }

    @Test
    public void initChecksArgumentsAndEveryFile() {
        String good = file("/sdcard/a.mp4", 640, 360);
        String[] files = {good};
        // A null context, file list or view each make init fail.
        assertFalse(api.init(null, files, view));
        assertFalse(api.init(context, null, view));
        assertFalse(api.init(context, files, null));
        // A file without video fails init even when the other file is fine, and so does a
        // 2560x1440 file; start after these failed inits returns false.
        assertFalse(api.init(context, new String[]{good, file("/sdcard/audio.m4a", 0, 0)}, view));
        assertFalse(api.init(context, new String[]{good, file("/sdcard/big.mp4", 2560, 1440)}, view));
        assertFalse(api.start());
        // 1080x1920 has as many pixels as 1920x1080.
        assertTrue(api.init(context, new String[]{good, file("/sdcard/tall.mp4", 1080, 1920)}, view));
    }

    @Test
    public void oneFileStartsAtItsSizeAndLoops() {
        ShadowMediaPlayer player = started(file("/sdcard/a.mp4", 640, 360));
        // The view carries the size that init passed to it.
        assertTrue(view.initialized);
        assertEquals(640, view.videoWidth);
        assertEquals(360, view.videoHeight);
        // 2.5 s covers two completions of the 1 s file; the data source is still that file, and
        // playback continues.
        idle(2500);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource("/sdcard/a.mp4"), player.getDataSource());
    }

    @Test
    public void twoFilesPlayInTurnAndWrap() {
        String a = file("/sdcard/a.mp4", 640, 360);
        String b = file("/sdcard/b.mp4", 640, 360);
        ShadowMediaPlayer player = started(a, b);
        // At 1.1 s the 1 s file a has completed and b is playing; one more second wraps back to a.
        idle(1100);
        assertEquals(DataSource.toDataSource(b), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        idle(1000);
        assertEquals(DataSource.toDataSource(a), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * The player as a device has it after an error that onError leaves unhandled: it stays in the
     * error state while onCompletion runs, and stop throws there.
     */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Override
        public void invokeCompletionListener() {
            // Read first so that, in the ERROR state, the listener is called directly and the
            // state stays ERROR, as it would on a device.
            MediaPlayer.OnCompletionListener listener = ReflectionHelpers.getField(this, "completionListener");
            if (getState() != State.ERROR) {
                super.invokeCompletionListener();
            } else if (listener != null) {
                listener.onCompletion(ReflectionHelpers.getField(this, "player"));
            }
        }

        @Implementation
        @Override
        protected void _stop() {
            // A stop call in the error state fails here the way it does on a device, instead of
            // succeeding as in the base shadow.
            if (getState() == State.ERROR) {
                throw new IllegalStateException("stop() in the error state");
            }
            super._stop();
        }
    }

    @Test
    @Config(shadows = DevicePlayer.class)
    public void anErrorInOneOfSeveralFilesMovesOnToTheNext() {
        String a = file("/sdcard/a.mp4", 640, 360);
        String b = file("/sdcard/b.mp4", 640, 360);
        // An error at 500 ms into a; by 600 ms playback must have switched to b and be running.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(a)).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer player = started(a, b);
        idle(600);
        assertEquals(DataSource.toDataSource(b), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void pauseResumeVolumeAndStop() {
        ShadowMediaPlayer player = started(file("/sdcard/a.mp4", 640, 360));
        api.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        api.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        api.setVolume(0.25f);
        // setVolume applies the same value to both channels.
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        assertEquals(0.25f, player.getRightVolume(), 0f);
        api.stop();
        // stop leaves the shadow in END and drops the player reference.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(impl.mediaPlayer);
    }

    @Test
    public void colourSettersReachTheEffectExceptAtNeutralAndUnInitReleases() throws InterruptedException {
        assertTrue(api.init(context, new String[]{file("/sdcard/a.mp4", 640, 360)}, view));
        // Polls for up to 10 s for decoder.effect to be set, since it may appear after init
        // returns.
        long deadline = System.currentTimeMillis() + 10000;
        while (impl.decoder.effect == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        VideoEffect effect = impl.decoder.effect;
        api.setBrightness(0.2f);
        api.setContrast(1.5f);
        api.setSaturation(0.5f);
        api.setSharpen(0.3f);
        api.setHue(30f);
        // The neutral values change nothing.
        api.setBrightness(0f);
        api.setContrast(1f);
        api.setSaturation(1f);
        api.setSharpen(0f);
        api.setHue(0f);
        // The values still match the first calls, so the neutral values were never passed on to
        // the effect.
        assertEquals(0.2f, effect.brightness, 0f);
        assertEquals(1.5f, effect.contrast, 0f);
        assertEquals(0.5f, effect.saturation, 0f);
        assertEquals(0.3f, effect.sharpen, 0f);
        assertEquals(30f, effect.hue, 0f);
        assertTrue(effect.initialized);

        // Kept before unInit, which nulls decoder, so the test can still check that the surface
        // was released.
        Surface surface = impl.decoder.surface;
        api.unInit();
        assertFalse(effect.initialized);
        assertFalse(view.initialized);
        assertFalse(surface.isValid());
        assertNull(impl.decoder);
    }
}
