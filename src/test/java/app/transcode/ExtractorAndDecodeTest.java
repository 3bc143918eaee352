/*
 * Checks that indexSamples splits the selected track into groups that each open at a key frame,
 * and stores the groups, key frame times and sample times last first. It reads
 * ShadowSampleExtractor's nine one-byte samples, 40 ms apart.
 */
package app.transcode;

import static org.junit.Assert.assertEquals;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSampleExtractor.class)
public class ExtractorAndDecodeTest {

    @Test
    public void indexSamplesGroupsByKeyFrameAndReverses() throws Exception {
        String path = "/sdcard/in.mp4";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[9]);
        int sync = MediaExtractor.SAMPLE_FLAG_SYNC;
        // Key frames at samples 0, 3 and 5 give groups of 3, 2 and 4 samples, starting at 0,
        // 120000 and 200000 µs.
        ShadowSampleExtractor.flags = new int[]{sync, 0, 0, sync, 0, sync, 0, 0, 0};
        ExtractorAndDecode codec = new ExtractorAndDecode();
        codec.extractor = new MediaExtractor();
        codec.extractor.setDataSource(path);
        codec.extractor.selectTrack(0);
        // indexSamples starts from the first sample wherever the extractor stands.
        codec.extractor.advance();

        codec.indexSamples();

        assertEquals(Arrays.asList(4, 2, 3), codec.frameCounts);
        assertEquals(Arrays.asList(200000L, 120000L, 0L), codec.keyFrameTimes);
        // All nine sample times, from 8 x 40000 down to 0.
        assertEquals(Arrays.asList(320000L, 280000L, 240000L, 200000L, 160000L, 120000L, 80000L, 40000L, 0L),
                codec.sampleTimes);
    }
}
