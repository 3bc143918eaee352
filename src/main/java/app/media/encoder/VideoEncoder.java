package app.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.netease.transcoding.util.LogUtil;

import java.io.IOException;

/**
 * An H.264 MediaCodec encoder fed through its input surface. drain moves the encoded output into
 * the muxer.
 */
public class VideoEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;
    /**
     * How long drain waits for the end of stream after the last output: a surface encoder gives it
     * within a few frames (under Robolectric never).
     */
    private static final long EOS_WAIT_NANOS = 500_000_000L;

    public MediaCodec codec;
    public Surface surface;
    public Muxer muxer;
    public int trackIndex = -1;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(int width, int height, int bitRate, int frameRate, Muxer muxer) throws IOException {
        this.muxer = muxer;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        LogUtil.instance().i("VideoEncoder", "format: " + format);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = codec.createInputSurface();
        codec.start();
    }

    /**
     * Moves all pending output into the muxer. With endOfStream the input is ended first and the
     * output is drained until its end-of-stream buffer; failure stops waiting for it.
     */
    public void drain(boolean endOfStream, boolean failure) {
        if (endOfStream) {
            codec.signalEndOfInputStream();
        }
        long deadline = System.nanoTime() + EOS_WAIT_NANOS;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || failure || System.nanoTime() > deadline) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                deadline = System.nanoTime() + EOS_WAIT_NANOS;
                if (muxer.writeOutput(codec, index, bufferInfo, trackIndex)) {
                    break;
                }
            }
        }
    }

    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                LogUtil.instance().e("VideoEncoder", "stop failed", e);
            }
            codec.release();
            codec = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
