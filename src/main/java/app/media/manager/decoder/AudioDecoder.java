/*
 * Pulls compressed audio from a MediaExtractor, decodes it with MediaCodec and turns each output
 * chunk into 44100 Hz mono 16-bit PCM. setDataSource picks the first audio track and starts the
 * codec. Each decodeNext then queues at most one input sample and takes at most one output buffer,
 * leaving the converted result in monoBuffer or stereoBuffer with ready set. seekTo and rewind
 * flush the codec and clear the end flags.
 */
package app.media.manager.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.image.ImageUtils;

import com.netease.transcoding.util.LogUtil;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Decodes the audio track of a music file chunk by chunk into 16-bit PCM at 44100 Hz, so that it
 * can be mixed into the mono microphone recording.
 */
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";
    private static final long TIMEOUT_US = 10000;

    public MediaExtractor extractor;
    public MediaCodec codec;
    public MediaFormat format;
    /**
     * These defaults apply when the track format lacks the key; an output format change overwrites
     * both.
     */
    public int channelCount = 1;
    public int sampleRate = 44100;
    /**
     * Where the next 44100 Hz sample falls in the next chunk, counted in the track's samples; -1 is
     * the last sample of the chunk before, kept in lastSample.
     */
    public double resamplePosition;
    public short lastSample;
    /**
     * Set once the extractor runs out of samples and end of stream is queued; decodeNext then
     * stops feeding input.
     */
    public boolean inputEos;
    /**
     * Set by the output buffer flagged end of stream; after that, decodeNext returns before
     * dequeuing output.
     */
    public boolean outputEos;
    /** Whether the last decodeNext produced PCM. */
    public boolean ready;
    /** PCM of the last chunk of a mono track. */
    public byte[] monoBuffer;
    /** PCM of the last chunk of a stereo track, downmixed to one channel. */
    public byte[] stereoBuffer;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public boolean setDataSource(String path) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            // On any exception, and when prepare finds no audio track, codec and extractor are
            // released and left null.
            return prepare();
        } catch (Exception e) {
            LogUtil.instance().e(TAG, "setDataSource failed: " + path, e);
            release();
            return false;
        }
    }

    public boolean setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(fd, offset, length);
            return prepare();
        } catch (Exception e) {
            LogUtil.instance().e(TAG, "setDataSource failed: " + fd, e);
            release();
            return false;
        }
    }

    /** Selects the first audio track and starts a decoder for it. */
    private boolean prepare() throws Exception {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            // Only the first track whose MIME type starts with audio/ is selected; later tracks
            // are ignored.
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                format = trackFormat;
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(format, null, null, 0);
                codec.start();
                LogUtil.instance().i(TAG, "decode track " + i + ": " + format);
                return true;
            }
        }
        LogUtil.instance().e(TAG, "no audio track");
        release();
        return false;
    }

    /** Feeds one sample and takes one chunk of output; ready tells whether PCM came out. */
    public void decodeNext() {
        ready = false;
        if (codec == null) {
            return;
        }
        if (!inputEos) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                int size = extractor.readSampleData(input, 0);
                // A negative size means no samples remain, so the end-of-stream buffer is queued
                // with zero length.
                if (size < 0) {
                    inputEos = true;
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
        }
        if (outputEos) {
            return;
        }
        int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        // A format change carries no PCM, so ready stays false for this call.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat outputFormat = codec.getOutputFormat();
            if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
        } else if (index >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEos = true;
            }
            if (bufferInfo.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // The PCM is copied out because the output buffer goes back to the codec at the
                // end of this branch.
                byte[] pcm = new byte[bufferInfo.size];
                output.position(bufferInfo.offset);
                output.get(pcm);
                // Every channel count other than 2 takes the mono path unchanged.
                if (channelCount == 2) {
                    stereoBuffer = resample(downmix(pcm));
                } else {
                    monoBuffer = resample(pcm);
                }
                ready = true;
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /** Averages the left and right samples of 16-bit little-endian stereo PCM into mono. */
    private static byte[] downmix(byte[] stereo) {
        // Each four-byte stereo frame yields two bytes of mono, and trailing bytes short of a full
        // frame are dropped. Example: left 1000 and right -2000 give -500, stored low byte first.
        byte[] mono = new byte[stereo.length / 4 * 2];
        for (int i = 0, j = 0; i + 3 < stereo.length; i += 4, j += 2) {
            short left = ImageUtils.bytesToShort(stereo[i + 1], stereo[i], true);
            short right = ImageUtils.bytesToShort(stereo[i + 3], stereo[i + 2], true);
            int mixed = (left + right) / 2;
            mono[j] = (byte) mixed;
            mono[j + 1] = (byte) (mixed >> 8);
        }
        return mono;
    }

    /** Linearly resamples 16-bit little-endian mono PCM from the track's rate to 44100 Hz. */
    private byte[] resample(byte[] mono) {
        int count = mono.length / 2;
        // PCM already at 44100 Hz is passed through. An empty chunk is too, which keeps the
        // lastSample read below from indexing before the array.
        if (sampleRate == 44100 || count == 0) {
            return mono;
        }
        double step = sampleRate / 44100.0;
        // Counts output positions below count - 1, so sample b at i + 1 stays inside the chunk.
        // Example: 48000 Hz gives step ≈ 1.08844; with 1024 samples and resamplePosition 0,
        // ceil(1023 / 1.08844) = 940 outputs, the last at about 1022.05.
        int outCount = (int) Math.ceil((count - 1 - resamplePosition) / step);
        byte[] out = new byte[outCount * 2];
        for (int j = 0; j < outCount; j++) {
            double position = resamplePosition + j * step;
            int i = (int) Math.floor(position);
            // A negative position, carried over from the chunk before, interpolates from that
            // chunk's last sample to this chunk's first.
            short a = i < 0 ? lastSample : ImageUtils.bytesToShort(mono[2 * i + 1], mono[2 * i], true);
            short b = ImageUtils.bytesToShort(mono[2 * i + 3], mono[2 * i + 2], true);
            // The result lies between a and b, so the rounded sample stays in 16-bit range.
            int sample = (int) Math.round(a + (b - a) * (position - i));
            out[2 * j] = (byte) sample;
            out[2 * j + 1] = (byte) (sample >> 8);
        }
        // Carries the fraction into the next chunk. In the example, 940 * 1.08844 - 1024 ≈ -0.87,
        // so the next chunk starts between lastSample and its first sample.
        resamplePosition += outCount * step - count;
        lastSample = ImageUtils.bytesToShort(mono[2 * count - 1], mono[2 * count - 2], true);
        return out;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void rewind() {
        seekTo(0);
    }

    public void seekTo(long timeUs) {
        if (extractor == null || codec == null) {
            return;
        }
        // The flush drops queued input and pending output, so decoding resumes from the sync
        // sample nearest timeUs.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        codec.flush();
        // Clearing the end flags lets decodeNext feed and drain again after the end of the file.
        inputEos = false;
        outputEos = false;
        ready = false;
    }

    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                LogUtil.instance().e(TAG, "stop failed", e);
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        ready = false;
    }
}
