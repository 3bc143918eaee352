package app.transcode;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.nio.ByteBuffer;

/**
 * ShadowMediaExtractor keeps no sample times or flags, and refuses to unselect a track that isn't
 * selected: this one reads one-byte samples, 40 ms apart, with the flags given, and returns -1 past
 * the end as the real extractor does. Tracks are registered with ShadowMediaExtractor.addTrack.
 */
@Implements(MediaExtractor.class)
public class ShadowSampleExtractor extends ShadowMediaExtractor {
    public static int[] flags;
    public int sample;

    @Implementation
    protected long getSampleTime() {
        return sample < flags.length ? sample * 40000L : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return sample < flags.length ? flags[sample] : -1;
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample >= flags.length) {
            return -1;
        }
        buffer.put(offset, (byte) sample);
        return 1;
    }

    @Implementation
    @Override
    protected boolean advance() {
        return ++sample < flags.length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        sample = (int) (timeUs / 40000);
    }

    @Implementation
    @Override
    protected void unselectTrack(int index) {
    }
}
