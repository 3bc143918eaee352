/*
 * Picks the first video track of a MediaExtractor, then creates and starts a decoder that renders
 * into a DecodeSurface sized to the displayed orientation, and builds reversed indexes of sample
 * times and key-frame groups. The caller must set extractor and metadata before initDecoder.
 * indexSamples scans the whole track from the start, and release stops the codec and then frees
 * the extractor, surface and encoder and resets the flags.
 */
package app.transcode;

import app.image.ImageUtils;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import com.netease.transcoding.MediaMetadata;
import com.netease.transcoding.TranscodingNative;
import com.netease.transcoding.util.LogUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 分离与解码
 */

public class ExtractorAndDecode {
    public class Sample {
        public long timeUs;
        public int textureId;
        public float[] transformMatrix;
    }
    public TranscodingNative.NativeCallBack nativeCallback;
    public MediaCodec codec;
    public MediaFormat format;
    public boolean inputEos = false;
    public boolean outputEos = false;
    public boolean started = false;
    public DecodeSurface decodeSurface;
    public EncodeAndMuxer encodeAndMuxer;
    public MediaMetadata.MetaData metadata;
    public List<Integer> frameCounts;
    public List<Long> sampleTimes;
    public List<Long> keyFrameTimes;
    public MediaExtractor extractor;

    public ExtractorAndDecode() {
    }

    public void release() {
        LogUtil.instance().i("ExtractorAndDecode", "release ExtractorAndDecode");
        if (codec != null) {
            // MediaCodec.getName exists only from API 18, so older systems log without the name.
            if (ImageUtils.isApi18OrAbove()) {
                LogUtil.instance().i("ExtractorAndDecode", "release codec:" + codec.getName());
            } else {
                LogUtil.instance().i("ExtractorAndDecode", "release codec");
            }
            // The codec is stopped and released before the DecodeSurface it renders into is freed.
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }
        if (encodeAndMuxer != null) {
            encodeAndMuxer.stop();
            encodeAndMuxer = null;
        }
        nativeCallback = null;
        started = false;
        inputEos = false;
        outputEos = false;
    }

    /**
     * 是否存在视频轨道
     */
    public final boolean initDecoder() {
        try {
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                // Unselecting every track first leaves only the chosen video track selected for
                // reading.
                extractor.unselectTrack(i);
            }

            for (int i = 0; i < trackCount; ++i) {
                // format is overwritten for each track inspected, so after the loop it holds the
                // chosen video track's format, or the last track's format when no track is video.
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    LogUtil.instance().i("ExtractorAndDecode", "Extractor selected track " + i + " (" + mime + "): " + format);
                    // prefer the decoder matched to the format, else fall back to the MIME type
                    String decoderName = null;
                    // findDecoderForFormat exists from API 21. A null or empty name leaves codec
                    // null, so the MIME-type lookup below is used instead.
                    if (ImageUtils.sdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                        decoderName = codecList.findDecoderForFormat(format);
                        if (!TextUtils.isEmpty(decoderName)) {
                            codec = MediaCodec.createByCodecName(decoderName);
                            LogUtil.instance().i("ExtractorAndDecode", "create codec by name: " + decoderName);
                        }
                    }
                    if (codec == null) {
                        codec = MediaCodec.createDecoderByType(mime);
                        LogUtil.instance().i("ExtractorAndDecode", "create codec by type: " + mime);
                    }
                    if (codec != null) {
                        decodeSurface = new DecodeSurface();
                        int width = metadata.width;
                        int height = metadata.height;
                        // A rotation of 90 or 270 swaps the surface size, so 1920x1080 with
                        // rotation 90 gives a 1080x1920 surface.
                        if (metadata.rotation == 90 || metadata.rotation == 270) {
                            width = metadata.height;
                            height = metadata.width;
                        }
                        decodeSurface.init(width, height);
                        // Decoded frames go straight to decodeSurface.surface, with no crypto
                        // object and flags 0 for decoding.
                        codec.configure(format, decodeSurface.surface, null, 0);
                        LogUtil.instance().i("ExtractorAndDecode", "configure codec:" + format.toString());
                        break;
                    }
                }
            }
            // With no video track, codec stays null, and the method returns false without an
            // exception.
            if (codec != null) {
                codec.start();
                return true;
            }
        } catch (Exception ex) {
            LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode exception, " + ex.getMessage());
            release();
        }
        return false;
    }

    /**
     * Every sample time is recorded, and a sync sample starts a new group. For t0(sync), t1, t2,
     * t3(sync), t4, this gives keyFrameTimes [t0,t3] and frameCounts [3,2], and after reversal
     * [t3,t0] and [2,3], so index i of frameCounts counts the group starting at keyFrameTimes[i].
     * Samples before the first sync sample are not counted in any group.
     */
    public final void indexSamples() {
        frameCounts = new LinkedList<>();
        sampleTimes = new LinkedList<>();
        keyFrameTimes = new LinkedList<>();
        long sampleTime;
        int count = 0;
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        do {
            // A negative sample time means no sample is available, so it is skipped.
            if ((sampleTime = extractor.getSampleTime()) >= 0) {
                sampleTimes.add(sampleTime);
                // A sync sample that carries other flags too is still a key frame.
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    // a sync sample starts a new group of frames
                    keyFrameTimes.add(sampleTime);
                    // A group's count is stored only when the next sync sample closes it, so the
                    // first sync sample stores nothing.
                    if (keyFrameTimes.size() > 1) {
                        frameCounts.add(count);
                    }
                    count = 0;
                }
                ++count;
            }
        } while (extractor.advance());
        // The last group has no sync sample after it, so it is added here. With no sync sample at
        // all, this single count covers every sample, and keyFrameTimes stays empty.
        frameCounts.add(count);
        // All three lists are reversed together, so each one starts from the end of the stream and
        // their indexes still line up.
        Collections.reverse(frameCounts);
        Collections.reverse(sampleTimes);
        Collections.reverse(keyFrameTimes);
    }
}
