/*
 * Runs VODProcess end to end on media that VodMedia makes with ffmpeg, and judges each output by
 * ffprobe values, decoded rgb24 frames and audio RMS. The runs cover cutting, cropping, scaling
 * and speed of one file, merging of several, fades, bitrate, mixing in a second audio file,
 * filters and watermarks, refusal codes and stopping mid-run. Every para built by the para helper
 * reports progress into one list, so the last entry is the final progress. setUp sets the shared
 * verified flag and calls init with the Robolectric application before each test, and native
 * graphics mode gives Bitmaps real pixels for the watermark.
 */
package app.transcoding.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.verify.VerifyManager;

import com.netease.transcoding.TranscodingAPI;
import com.netease.transcoding.TranscodingNative;
import com.netease.vcloud.video.effect.VideoEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodProcessTest {
    /**
     * A 320x240 test pattern at 25 fps, used as the video source of most inputs.
     */
    private static final String VIDEO = "testsrc=size=320x240:rate=25";

    /**
     * Relative to the working directory: ImageUtils.createDirs makes an output's folders relative to
     * it (Android's is "/"), so files under the build folder leave nothing elsewhere.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    private final TranscodingImpl api = TranscodingAPI.getInstance();
    /**
     * JUnit makes a new test instance for each test, so the list starts empty each time; within
     * one test it collects the entries of every run.
     */
    private final List<int[]> progress = new ArrayList<>();

    @Before
    public void setUp() {
        VerifyManager.Holder.INSTANCE.verified = true;
        api.init(RuntimeEnvironment.getApplication(), "key");
    }

    @After
    public void tearDown() {
        VerifyManager.Holder.INSTANCE.verified = false;
    }

    /**
     * Builds a para whose progress callback appends {current, total} to progress; the output may
     * be null and the sources empty, as the refusal test needs.
     */
    private TranscodingAPI.TranscodePara para(String out, String... sources) {
        TranscodingAPI.TranSource source = new TranscodingAPI.TranSource();
        source.setFilePaths(sources);
        TranscodingAPI.TranOut tranOut = new TranscodingAPI.TranOut();
        tranOut.setFilePath(out);
        tranOut.setCallBack((current, total) -> progress.add(new int[]{current, total}));
        TranscodingAPI.TranscodePara para = new TranscodingAPI.TranscodePara();
        para.setSource(source);
        para.setOut(tranOut);
        return para;
    }

    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static double seconds(Map<String, String> probe) {
        return Double.parseDouble(probe.get("duration"));
    }

    /**
     * A 3 s clip is cut to 1000-3000 ms, cropped, scaled by 0.8 and played at twice the speed.
     */
    @Test
    public void oneFileIsCutCroppedScaledAndSpedUp() throws Exception {
        String in = VodMedia.make(tmp.getRoot(), "in.mp4", VIDEO, "sine=frequency=440", 3);
        TranscodingAPI.TranscodePara para = para(out("out.mp4"), in);
        TranscodingAPI.TranTimeCut cut = new TranscodingAPI.TranTimeCut();
        cut.setStart(1000);
        cut.setDuration(2000);
        para.setTimeCut(cut);
        TranscodingAPI.TranCrop crop = new TranscodingAPI.TranCrop();
        crop.setX(100);
        crop.setY(10);
        crop.setWidth(240);
        crop.setHeight(180);
        para.setCrop(crop);
        TranscodingAPI.TranScale scale = new TranscodingAPI.TranScale();
        scale.setRatio(0.8f);
        para.setScale(scale);
        TranscodingAPI.TranSpeedRate speed = new TranscodingAPI.TranSpeedRate();
        speed.setSpeedRate(2.0f);
        para.setChangeSpeed(speed);

        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para));

        // x is pulled back into the frame, the scale comes from the crop size, and the 2 s cut
        // plays in 1 s.
        assertEquals(80, crop.getX());
        // 0.8 of the 240x180 crop gives 192x144, written back into the scale object.
        assertEquals(192, scale.width);
        assertEquals(144, scale.height);
        Map<String, String> probe = VodMedia.probe(out("out.mp4"));
        assertEquals("192", probe.get("width"));
        assertEquals("144", probe.get("height"));
        assertEquals("video,audio", probe.get("codec_type"));
        assertEquals(1.0, seconds(probe), 0.15);
        assertArrayEquals(new int[]{1, 1}, progress.get(progress.size() - 1));
        // isProcessing is cleared once the run returns.
        assertFalse(api.isProcessing);
    }

    /**
     * Merges a 2 s file and a 1 s file, then cuts and scales merges of files of other sizes.
     */
    @Test
    public void twoFilesAreMergedIntoTheFirstOnesSize() throws Exception {
        String first = VodMedia.make(tmp.getRoot(), "a.mp4", VIDEO, "sine=frequency=440", 2);
        String second = VodMedia.make(tmp.getRoot(), "b.mp4", "testsrc=size=176x144:rate=25", "sine=frequency=880", 1);

        TranscodingAPI.TranscodePara para = para(out("merged.mp4"), first, second);
        // The first file plays at 2x and the second at 1x, so the merge lasts 2 / 2 + 1 = 2 s.
        para.getSource().setChangeSpeedRates(new float[]{2.0f, 1.0f});

        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para));

        // The second file is fitted into 320x240; the first plays at double speed.
        Map<String, String> probe = VodMedia.probe(out("merged.mp4"));
        assertEquals("320", probe.get("width"));
        assertEquals("240", probe.get("height"));
        assertEquals("video,audio", probe.get("codec_type"));
        assertEquals(2.0, seconds(probe), 0.15);
        assertArrayEquals(new int[]{2, 2}, progress.get(progress.size() - 1));

        // A cut of a merge trims the video and the audio, also when frames pass the YUV callback.
        para = para(out("cut.mp4"), first, second);
        TranscodingAPI.TranTimeCut cut = new TranscodingAPI.TranTimeCut();
        cut.setStart(1000);
        cut.setDuration(1000);
        para.setTimeCut(cut);
        TranscodingAPI.TranFilter filter = new TranscodingAPI.TranFilter();
        filter.setContrast(1.5f);
        para.setFilter(filter);
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para));
        // The 1000 ms cut of the 2 s merge leaves 1 s.
        assertEquals(1.0, seconds(VodMedia.probe(out("cut.mp4"))), 0.15);

        // A scale of a merge scales the merged video.
        String wide = VodMedia.make(tmp.getRoot(), "c.mp4", "testsrc=size=640x360:rate=25", "sine", 1);
        para = para(out("scaled.mp4"), first, wide);
        TranscodingAPI.TranScale scale = new TranscodingAPI.TranScale();
        scale.setRatio(0.6f);
        // 0.6 of the first file's 320x240 gives 192x144, though the second file is 640x360.
        para.setScale(scale);
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para));
        probe = VodMedia.probe(out("scaled.mp4"));
        assertEquals("192", probe.get("width"));
        assertEquals("144", probe.get("height"));
        // 2 s plus 1 s from the two files, neither sped up.
        assertEquals(3.0, seconds(probe), 0.15);
    }

    /**
     * A 5 s clip with a 1 s video fade is cut to 2000-5000 ms, so the output lasts 3 s.
     */
    @Test
    public void fadeOfACutIsAtTheOutputsStartAndEnd() throws Exception {
        String in = VodMedia.make(tmp.getRoot(), "in.mp4", VIDEO, "sine", 5);
        TranscodingAPI.TranscodePara para = para(out("fade.mp4"), in);
        para.getSource().setVideoFadeDuration(1000);
        TranscodingAPI.TranTimeCut cut = new TranscodingAPI.TranTimeCut();
        cut.setStart(2000);
        cut.setDuration(3000);
        para.setTimeCut(cut);

        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para));

        // Mean brightness (against black) of the first, the middle and the last frame.
        byte[] black = new byte[320 * 240 * 3];
        // Measured against all-zero bytes, diff gives the mean channel value of the frame.
        assertTrue(VodMedia.diff(VodMedia.frame(out("fade.mp4"), 0), black, 320, 0, 0, 320, 240) < 10);
        // At 1.5 s, mid-output, the frame is bright; at 2.9 s it has darkened again toward the
        // end.
        assertTrue(VodMedia.diff(VodMedia.frame(out("fade.mp4"), 1.5), black, 320, 0, 0, 320, 240) > 60);
        assertTrue(VodMedia.diff(VodMedia.frame(out("fade.mp4"), 2.9), black, 320, 0, 0, 320, 240) < 20);
    }

    /**
     * A 3840x2160 input of 0.12 s; the output's format bit rate, as ffprobe reports it, must be
     * above zero.
     */
    @Test
    public void largeOutputGetsAPositiveBitrate() throws Exception {
        String in = VodMedia.make(tmp.getRoot(), "in.mp4", "testsrc=size=3840x2160:rate=25", "sine", 0.12);
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para(out("out.mp4"), in)));
        assertTrue(Long.parseLong(VodMedia.probe(out("out.mp4")).get("bit_rate")) > 0);
    }

    /**
     * Mixes a 1 s, 1 kHz tone at volume 1 into a 2 s file with silent mono audio.
     */
    @Test
    public void mixFileIsMixedIntoTheAudio() throws Exception {
        String silent = VodMedia.make(tmp.getRoot(), "silent.mp4", VIDEO, "anullsrc=r=44100:cl=mono", 2);
        String mix = VodMedia.make(tmp.getRoot(), "mix.m4a", null, "sine=frequency=1000", 1);
        TranscodingAPI.TranscodePara para = para(out("mixed.mp4"), silent);
        TranscodingAPI.TranMixAudio mixAudio = new TranscodingAPI.TranMixAudio();
        mixAudio.setFilePath(mix);
        mixAudio.setMixVolume(1.0f);
        para.setMixAudio(mixAudio);

        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para));

        // The output keeps the 2 s of the main file, not the 1 s of the mix.
        assertEquals(2.0, seconds(VodMedia.probe(out("mixed.mp4"))), 0.15);
        // RMS of the 16-bit mono samples is above 300 with the tone mixed in, and below 50 for the
        // same file processed without a mix.
        assertTrue(VodMedia.audioRms(out("mixed.mp4")) > 300);
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para(out("plain.mp4"), silent)));
        assertTrue(VodMedia.audioRms(out("plain.mp4")) < 50);
    }

    /**
     * One run with brightness 0.3, one with a red watermark for the first second, and a plain run
     * to compare both with.
     */
    @Test
    public void filterAndWaterMarkChangeTheFramesWhereTheyApply() throws Exception {
        String in = VodMedia.make(tmp.getRoot(), "in.mp4", VIDEO, "sine=frequency=440", 2);
        TranscodingAPI.TranscodePara filtered = para(out("filter.mp4"), in);
        TranscodingAPI.TranFilter filter = new TranscodingAPI.TranFilter();
        filter.setBrightness(0.3f);
        filtered.setFilter(filter);
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(filtered));

        TranscodingAPI.TranscodePara marked = para(out("mark.mp4"), in);
        TranscodingAPI.TranWaterMark mark = new TranscodingAPI.TranWaterMark();
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        mark.setBitmap(red);
        mark.setRect(VideoEffect.Rect.rightBottom);
        // rightBottom with x 10 and y 20 puts the 40x30 mark at columns 270-309 and rows 190-219
        // of the 320x240 frame.
        mark.setX(10);
        mark.setY(20);
        mark.setStart(0);
        mark.setDuration(1000);
        // A mark without a bitmap is passed over and leaves the transcoder free for the next run.
        marked.setWaterMarks(new TranscodingAPI.TranWaterMark[]{mark, new TranscodingAPI.TranWaterMark()});
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(marked));
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para(out("plain.mp4"), in)));

        for (String name : new String[]{"filter.mp4", "mark.mp4"}) {
            Map<String, String> probe = VodMedia.probe(out(name));
            assertEquals(name, "video,audio", probe.get("codec_type"));
            assertEquals(name, 2.0, seconds(probe), 0.15);
        }
        byte[] plain = VodMedia.frame(out("plain.mp4"), 0.5);
        byte[] bright = VodMedia.frame(out("filter.mp4"), 0.5);
        // Brightness 0.3 lifts the mean channel difference from the plain frame above 20.
        assertTrue(VodMedia.diff(bright, plain, 320, 0, 0, 320, 240) > 20);

        // The mark sits 10 px from the right and 20 px from the bottom, for its first second only.
        byte[] withMark = VodMedia.frame(out("mark.mp4"), 0.5);
        // The rectangle at 272,192 of 36x26 stays 2 px inside the mark, so only mark pixels are
        // compared.
        assertTrue(VodMedia.diff(withMark, plain, 320, 272, 192, 36, 26) > 60);
        // The area at 0,0 of 260x180 lies clear of the mark and barely differs.
        assertTrue(VodMedia.diff(withMark, plain, 320, 0, 0, 260, 180) < 8);
        // Row 205 and column 290 are the mark's centre, (190 + 220) / 2 and (270 + 310) / 2, at 3
        // bytes per pixel.
        int centre = ((205 * 320) + 290) * 3;
        assertTrue((withMark[centre] & 0xff) > 200 && (withMark[centre + 1] & 0xff) < 60 && (withMark[centre + 2] & 0xff) < 60);
        // At 1.5 s the mark's 1000 ms span is over, so its area matches the plain frame.
        assertTrue(VodMedia.diff(VodMedia.frame(out("mark.mp4"), 1.5), VodMedia.frame(out("plain.mp4"), 1.5),
                320, 270, 190, 40, 30) < 8);
        // progress holds the entries of all three runs.
        assertTrue(progress.size() > 3);
        assertArrayEquals(new int[]{2, 2}, progress.get(progress.size() - 1));
    }

    /**
     * Checks each refusal code VODProcess returns, from missing paras to a failed run.
     */
    @Test
    public void refusedParasReturnTheirCodes() throws Exception {
        String in = VodMedia.make(tmp.getRoot(), "in.mp4", "testsrc=size=176x144:rate=25", "sine", 1);
        String mute = VodMedia.make(tmp.getRoot(), "mute.mp4", VIDEO, null, 1);
        String broken = out("broken.mp4");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        // A para with no source files is refused like a null one.
        assertEquals(TranscodingAPI.TRAN_PARA_NULL, api.VODProcess(para(out("x.mp4"))));
        assertEquals(TranscodingAPI.TRAN_PARA_NULL, api.VODProcess(para(null, in)));
        assertEquals(TranscodingAPI.TRAN_SOURCE_FILE_PARSE_ERROR, api.VODProcess(para(out("x.mp4"), broken)));
        // A broken file is caught also when it is the second source.
        assertEquals(TranscodingAPI.TRAN_SOURCE_FILE_PARSE_ERROR, api.VODProcess(para(out("x.mp4"), in, broken)));
        // mute has video but no audio, and is refused all the same.
        assertEquals(TranscodingAPI.TRAN_SOURCE_NO_VIDEO_OR_AUDIO, api.VODProcess(para(out("x.mp4"), mute)));
        // A file right under "/" has no folder to make, like a path with no "/" at all.
        assertEquals(TranscodingAPI.TRAN_OUT_FILE_CREATE_ERROR, api.VODProcess(para("/x.mp4", in)));
        TranscodingAPI.TranscodePara small = para(out("x.mp4"), in);
        TranscodingAPI.TranScale scale = new TranscodingAPI.TranScale();
        scale.setRatio(0.9f);
        small.setScale(scale);
        // 0.9 of 176x144 gives 158.4x129.6, and this run fails during processing.
        assertEquals(TranscodingAPI.TRAN_PROCESS_ERROR, api.VODProcess(small));
        // The failed run leaves no output file.
        assertFalse(new File(out("x.mp4")).exists());
        // Each refusal after the first checks left the transcoder free for the next run.
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para(out("x.mp4"), in)));
    }

    /**
     * Stops a run from inside its own progress callback, then stops another while it is still
     * reading its para.
     */
    @Test
    public void stopDuringARunEndsItWithoutOutput() throws Exception {
        String in = VodMedia.make(tmp.getRoot(), "in.mp4", VIDEO, "sine=frequency=440", 3);
        String other = out("other.mp4");
        // An array, so the lambda can store the code. The zero check limits the nested run and the
        // stop to the first callback, which holds only while the code stored is not zero.
        int[] busy = new int[1];
        TranscodingAPI.TranscodePara para = para(out("out.mp4"), in);
        para.getOut().setCallBack((current, total) -> {
            if (busy[0] == 0) {
                // Starting a second run while the first is going returns TRAN_PRE_IS_NOT_FINISH
                // and writes nothing to other.
                busy[0] = api.VODProcess(para(other, in));
                api.stopVODProcess();
            }
        });

        // The stopped run ends with TRAN_PROCESS_ERROR.
        assertEquals(TranscodingAPI.TRAN_PROCESS_ERROR, api.VODProcess(para));

        assertEquals(TranscodingAPI.TRAN_PRE_IS_NOT_FINISH, busy[0]);
        assertFalse(new File(out("out.mp4")).exists());
        assertFalse(new File(other).exists());
        // TranscodingNative.processes is empty again once the stopped run returns.
        assertTrue(TranscodingNative.processes.isEmpty());

        // A stop while the run is busy building its graph, before ffmpeg starts, is kept.
        TranscodingAPI.TranscodePara early = para(out("early.mp4"), in);
        // getRatio is overridden so that stopVODProcess is called at the moment the run reads the
        // scale ratio.
        early.setScale(new TranscodingAPI.TranScale() {
            @Override
            public float getRatio() {
                api.stopVODProcess();
                return 1;
            }
        });
        assertEquals(TranscodingAPI.TRAN_PROCESS_ERROR, api.VODProcess(early));
        assertFalse(new File(out("early.mp4")).exists());
        // A later run succeeds, so the stop does not carry over.
        assertEquals(TranscodingAPI.SUCCESS, api.VODProcess(para(out("next.mp4"), in)));
    }
}
