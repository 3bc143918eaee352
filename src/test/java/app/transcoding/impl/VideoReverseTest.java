/*
 * Drives videoReverse without real media. ShadowSampleExtractor serves the samples, retriever
 * metadata describes a 320x240 25 fps clip, and two nested shadows tie a codec's rendered output
 * to the SurfaceTexture listener so that the decoder's frames are reported as available. The first
 * test follows progress to a written output file, and the second feeds bad arguments and checks
 * the numeric codes videoReverse returns. setUp and tearDown set and clear the shared verified
 * flag around each test.
 */
package app.transcoding.impl;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.transcode.ShadowSampleExtractor;
import app.verify.VerifyManager;

import com.netease.transcoding.TranscodingAPI;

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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSampleExtractor.class, VideoReverseTest.ShadowRenderingCodec.class,
        VideoReverseTest.ShadowSignallingSurfaceTexture.class})
public class VideoReverseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A decoder's SurfaceTexture signals each output buffer released to it for rendering. */
    @Implements(SurfaceTexture.class)
    public static class ShadowSignallingSurfaceTexture {
        /**
         * Static, so the codec shadow can reach it without a texture instance. It holds whichever
         * listener was registered last, and it must be set before any buffer is released for
         * rendering, or the call below throws NullPointerException.
         */
        static SurfaceTexture.OnFrameAvailableListener listener;

        @Implementation
        protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l) {
            listener = l;
        }
    }

    @Implements(MediaCodec.class)
    public static class ShadowRenderingCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            // The base shadow releases the buffer first, so the listener only hears of a frame
            // after the codec's own release has run.
            super.releaseOutputBuffer(index, render);
            if (render) {
                // Passes null as the texture, so a listener that reads its argument gets null.
                ShadowSignallingSurfaceTexture.listener.onFrameAvailable(null);
            }
        }
    }

    @Before
    public void setUp() {
        VerifyManager.Holder.INSTANCE.verified = true;
    }

    @After
    public void tearDown() {
        VerifyManager.Holder.INSTANCE.verified = false;
    }

    private static TranscodingAPI.VideoReversePara para(String in, String out) {
        TranscodingAPI.VideoReversePara para = new TranscodingAPI.VideoReversePara();
        para.setFileInPath(in);
        para.setFileOutPath(out);
        return para;
    }

    /** A 320x240 source of five samples at 25 fps, key frames at the first and fourth. */
    private String source() throws Exception {
        String path = tmp.newFile("in.mp4").getPath();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // 200000 µs is five samples 40 ms apart, matching the 200 ms registered as the retriever's
        // duration below.
        format.setLong(MediaFormat.KEY_DURATION, 200000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[5]);
        // Key frames at samples 0 and 3 make two groups, one of three samples and one of two.
        ShadowSampleExtractor.flags = new int[]{MediaExtractor.SAMPLE_FLAG_SYNC, 0, 0, MediaExtractor.SAMPLE_FLAG_SYNC, 0};
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_CAPTURE_FRAMERATE, "25");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "200");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_BITRATE, "500000");
        return path;
    }

    /** createDirs makes the folders relative to the working directory. */
    private String output() {
        // relativize yields a path without a leading slash that leads from the working directory
        // into the temporary folder.
        return Paths.get("").toAbsolutePath().relativize(tmp.getRoot().toPath()) + "/out/out.mp4";
    }

    // Reverses the five-sample source and follows the progress callback to the end.
    @Test
    public void videoReverseDecodesEachGroupAndDrawsItIntoTheEncoder() throws Exception {
        TranscodingAPI.VideoReversePara para = para(source(), output());
        List<Integer> progress = new ArrayList<>();
        para.setCallBack((current, total) -> {
            // The total is checked on every callback, not only on the last.
            assertEquals(10, total);
            progress.add(current);
        });
        assertEquals(0, TranscodingAPI.getInstance().videoReverse(para));
        // Each sample is counted once decoded and once drawn into the encoder.
        assertEquals(10, progress.size());
        // The tenth and last call reports a current value equal to the total.
        assertEquals(10, (int) progress.get(9));
        // The relative output path resolves to the temporary folder's out/out.mp4, which is made
        // together with its folder.
        assertTrue(new File(tmp.getRoot(), "out/out.mp4").exists());
    }

    @Test
    public void videoReverseRejectsBadArguments() throws Exception {
        TranscodingAPI api = TranscodingAPI.getInstance();
        String out = output();
        String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        // The extractor shadow knows a track for this path, but no file is made on disk.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(missing), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[5]);

        // Code 5 covers a null para, a null input path and a null output path alike.
        assertEquals(5, api.videoReverse(null));
        assertEquals(5, api.videoReverse(para(null, out)));
        assertEquals(5, api.videoReverse(para(missing, null)));
        // A folder name longer than the file system allows can't be made.
        assertEquals(6, api.videoReverse(para(missing, "x".repeat(300) + "/out.mp4")));
        // The folder is made, but the source is missing; a second call is not refused as busy (7).
        assertEquals(8, api.videoReverse(para(missing, out)));
        // The out folder stays behind even though the run is refused.
        assertTrue(new File(tmp.getRoot(), "out").isDirectory());
        assertEquals(8, api.videoReverse(para(missing, out)));
    }
}
