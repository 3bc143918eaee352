/*
 * Makes a 3 s test video with a tone and a 1 s audio-only file through VodMedia, which registers
 * their ffprobe values with Robolectric's retriever shadow. The tests then check what getMediaInfo
 * reports, the bitmaps and indexes snapShot passes to its callback, and snapShot's refusal codes.
 * Frames for snapShot come only from bitmaps that each test adds to the shadow by time. The
 * verified flag lives in a singleton holder, so setUp sets it before each test and tearDown clears
 * it for the tests that follow.
 */
package app.transcoding.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.verify.VerifyManager;

import com.netease.transcoding.MediaMetadata;
import com.netease.transcoding.TranscodingAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** getMediaInfo and snapShot read what the host's retriever reports for media made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TranscodingImpl api = TranscodingAPI.getInstance();
    private String video;
    private String audio;

    @Before
    public void setUp() throws Exception {
        VerifyManager.Holder.INSTANCE.verified = true;
        video = VodMedia.make(tmp.getRoot(), "in.mp4", "testsrc=size=320x240:rate=25", "sine", 3);
        audio = VodMedia.make(tmp.getRoot(), "in.m4a", null, "sine", 1);
    }

    @After
    public void tearDown() {
        VerifyManager.Holder.INSTANCE.verified = false;
    }

    @Test
    public void getMediaInfoReportsWhatTheHostReads() throws Exception {
        // VodMedia registers a rotation of 0, and the 90 added here is what getMediaInfo must
        // report, so the value comes from the retriever and not from a default.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        MediaMetadata.MetaData info = api.getMediaInfo(video);
        assertEquals(320, info.width);
        assertEquals(240, info.height);
        assertEquals(90, info.rotation);
        // Duration is ffprobe's seconds turned into rounded milliseconds, e.g. 3.02 s gives 3020.
        assertEquals(Math.round(Double.parseDouble(VodMedia.probe(video).get("duration")) * 1000), info.duration);
        assertEquals(info.duration, info.originDuration);
        assertTrue(info.hasVideo && info.hasAudio);
        MediaMetadata.MetaData sound = api.getMediaInfo(audio);
        assertTrue(sound.hasAudio);
        assertFalse(sound.hasVideo);

        String broken = new File(tmp.getRoot(), "broken.mp4").getPath();
        // The shadow throws IllegalArgumentException for this path, and getMediaInfo answers null
        // instead of passing the exception on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertNull(api.getMediaInfo(broken));
    }

    @Test
    public void snapShotCallsBackEachFrameScaled() {
        // Frames at 1000, 1700 and 2400 ms; the host has none at 1700, which still uses index 2.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(video, 2400000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        List<int[]> calls = new ArrayList<>();
        TranscodingAPI.SnapshotPara para = new TranscodingAPI.SnapshotPara();
        para.setFilePath(video);
        para.setStart(1000);
        para.setInterval(700);
        para.setDuration(2500);
        para.setOutWidth(160);
        para.setOutHeight(120);
        para.setCallBack((bitmap, index, total) -> calls.add(new int[]{bitmap.getWidth(), bitmap.getHeight(), index, total}));

        assertEquals(TranscodingAPI.SUCCESS, api.snapShot(para));
        assertEquals(2, calls.size());
        // Indexes count from 1, and each 320x240 frame comes back scaled to the asked 160x120.
        assertArrayEquals(new int[]{160, 120, 1, 3}, calls.get(0));
        assertArrayEquals(new int[]{160, 120, 3, 3}, calls.get(1));

        // An asked size beyond the video's keeps the frames as they are.
        calls.clear();
        para.setOutWidth(640);
        assertEquals(TranscodingAPI.SUCCESS, api.snapShot(para));
        // Only the width passes 320, yet the height of 120 is not applied alone either: the frame
        // stays 320x240.
        assertArrayEquals(new int[]{320, 240, 3, 3}, calls.get(1));
    }

    @Test
    public void snapShotOfAFortyMinuteVideoCallsBackEachFrame() {
        // 2400000 ms is 40 minutes, which in microseconds is 2400000000, more than an int holds;
        // minute is a long, so the frame times below are computed in long.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000");
        for (long minute = 10; minute <= 30; minute += 10) {
            ShadowMediaMetadataRetriever.addFrame(video, minute * 60000000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        }
        List<String> indexes = new ArrayList<>();
        TranscodingAPI.SnapshotPara para = new TranscodingAPI.SnapshotPara();
        para.setFilePath(video);
        // Only the path, an interval of 10 minutes and the callback are set; start, duration and
        // output size keep their defaults.
        para.setInterval(600000);
        para.setCallBack((bitmap, index, total) -> indexes.add(index + "/" + total));

        assertEquals(TranscodingAPI.SUCCESS, api.snapShot(para));
        assertEquals(List.of("1/3", "2/3", "3/3"), indexes);
    }

    @Test
    public void snapShotRefusals() {
        assertEquals(TranscodingAPI.SNAPSHOT_PARA_NULL, api.snapShot(null));
        // A para without a file path counts as null as well.
        assertEquals(TranscodingAPI.SNAPSHOT_PARA_NULL, api.snapShot(new TranscodingAPI.SnapshotPara()));
        TranscodingAPI.SnapshotPara para = new TranscodingAPI.SnapshotPara();
        para.setFilePath(new File(tmp.getRoot(), "missing.mp4").getPath());
        assertEquals(TranscodingAPI.SNAPSHOT_FILE_NOT_EXIST, api.snapShot(para));
        para.setFilePath(audio);
        // The audio-only file exists but has no video, so it is not supported.
        assertEquals(TranscodingAPI.SNAPSHOT_FILE_NOT_SUPPORT, api.snapShot(para));
    }
}
