/*
 * Checks that audioMix adds two little-endian 16-bit PCM buffers sample by sample, scaling each by
 * its own gain, clipping the sums to the short range and writing them into the caller's array.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TranscodingNativeTest {

    /**
     * Two bytes per sample, low byte first; the short cast keeps only the low 16 bits of each int.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            buffer.putShort((short) sample);
        }
        return buffer.array();
    }

    @Test
    public void audioMixAddsScaledSamplesAndClips() {
        byte[] out = new byte[8];
        // With gains 1.0 and 0.5: 1000 - 2000 = -1000, 30000 + 5000 clips to 32767, -30000 - 5000
        // clips to -32768, and -300 + 128 = -172.
        byte[] mixed = TranscodingNative.audioMix(pcm(1000, 30000, -30000, -300), pcm(-4000, 10000, -10000, 256),
                out, 1.0f, 0.5f);
        // The result is the given output array itself.
        assertSame(out, mixed);
        assertArrayEquals(pcm(-1000, 32767, -32768, -172), mixed);
    }
}
