package app.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.netease.transcoding.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MP4 MediaMuxer shared by the encoders. It starts once the video track, and the audio track
 * when withAudio is set, have been added; samples that come earlier are dropped. Each encoder
 * calls release when it ends, and the last one stops the muxer.
 */
public class Muxer {
    public MediaMuxer muxer;
    public final int trackCount;
    public int addedTracks;
    public int releasedTracks;
    public boolean started;

    public Muxer(String path, boolean withAudio) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackCount = withAudio ? 2 : 1;
    }

    public synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        addedTracks++;
        LogUtil.instance().i("Muxer", "addTrack " + track + ": " + format);
        if (addedTracks == trackCount) {
            muxer.start();
            started = true;
        }
        return track;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
        }
    }

    /**
     * Writes an encoder's output buffer to its track (codec config data aside, which reached the
     * muxer with the output format) and hands the buffer back. Returns whether it ended the stream.
     */
    public boolean writeOutput(MediaCodec codec, int index, MediaCodec.BufferInfo info, int track) {
        ByteBuffer data = codec.getOutputBuffer(index);
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size != 0 && track >= 0 && data != null) {
            data.position(info.offset);
            data.limit(info.offset + info.size);
            writeSampleData(track, data, info);
        }
        codec.releaseOutputBuffer(index, false);
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    public synchronized void release() {
        releasedTracks++;
        if (releasedTracks < trackCount || muxer == null) {
            return;
        }
        try {
            if (started) {
                muxer.stop();
            }
        } catch (Exception e) {
            LogUtil.instance().e("Muxer", "stop failed", e);
        }
        muxer.release();
        muxer = null;
        started = false;
    }
}
