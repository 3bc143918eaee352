/*
 * Encodes 16-bit mono PCM to AAC with MediaCodec for the shared Muxer. encode spreads the caller's
 * bytes over codec input buffers and advances the timestamp for each one. drain adds the track to
 * the muxer on the format change and writes finished samples. release drains, stops the codec and
 * ends this track in the muxer.
 */
package app.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.netease.transcoding.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AAC MediaCodec encoder for 44100 Hz mono 16-bit PCM, writing into the shared muxer.
 */
public class AudioEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    public static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;

    public MediaCodec codec;
    public Muxer muxer;
    /**
     * Stays -1 until the first output format change; Muxer.writeOutput skips samples while it is
     * negative.
     */
    public int trackIndex = -1;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public AudioEncoder(Muxer muxer) throws IOException {
        this.muxer = muxer;
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, android.media.AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Queues length bytes of buffer, from its position, at the given time, over as many input
     * buffers as they need. A null buffer ends the stream.
     */
    public void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        ByteBuffer source = null;
        if (buffer != null) {
            // The duplicate keeps the caller's buffer position and limit untouched. The new limit
            // caps the bytes at both length and what the buffer actually holds.
            source = buffer.duplicate();
            source.limit(source.position() + Math.min(length, source.remaining()));
        }
        long timeUs = presentationTimeUs;
        do {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // When the codec has no free input within the timeout, every byte not yet queued
                // is lost.
                LogUtil.instance().w("AudioEncoder", "no input buffer, dropped " + (source == null ? 0 : source.remaining()) + " bytes");
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            if (source == null) {
                codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            int size = Math.min(source.remaining(), input.remaining());
            ByteBuffer chunk = source.duplicate();
            chunk.limit(chunk.position() + size);
            input.put(chunk);
            source.position(source.position() + size);
            // Example: a 4096-byte piece is 2048 samples, so the next piece is stamped 2048 *
            // 1000000 / 44100 = 46439 µs later, after integer division.
            codec.queueInputBuffer(index, 0, size, timeUs, 0);
            // 16-bit mono: two bytes a sample.
            timeUs += size / 2 * 1000000L / SAMPLE_RATE;
        } while (source.hasRemaining());
    }

    /** Moves all pending output into the muxer. */
    public void drain() {
        while (true) {
            // With a timeout of 0 drain never waits for output. It stops when the codec has
            // nothing ready or the end-of-stream buffer has been written.
            int index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Adding this track starts the muxer once every expected track is in.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                if (muxer.writeOutput(codec, index, bufferInfo, trackIndex)) {
                    break;
                }
            }
        }
    }

    /** Drains what is left, then stops the codec and ends this track of the muxer. */
    public void release() {
        if (codec != null) {
            try {
                // Draining first lets already encoded output reach the muxer before the codec
                // stops. An exception is logged, and codec.release still runs.
                drain();
                codec.stop();
            } catch (Exception e) {
                LogUtil.instance().e("AudioEncoder", "stop failed", e);
            }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
