/*
 * Feeds raw YUV frames to an Android MediaCodec encoder and, separately, applies colour
 * adjustments and static or animated bitmap watermarks to I420 frames in place. The encoder path
 * relies on public fields set from outside: codec, sdkLevel, which chooses the input layout, and
 * startTimeMs, the timestamp base. YUVProcess uses the VideoEffect created by initEffect for
 * filtering and drawing, and release unInits that effect and closes both dump streams.
 */
package com.netease.transcoding;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class lsVideoMediaCodec extends Thread {

    public int encodedCount = 0;

    public MediaCodec codec;
    public int sdkLevel;
    public long startTimeMs;

    /**
     * Queues one frame, then drains whatever encoded packets are ready into outputBuffer and
     * stores each packet's length in nExpectBufLen. The width argument sizes the converted buffer
     * and locates the planes, so it acts as the frame's byte length.
     */
    public int EncodeMediaCODECVideoEncoder(int width, int height, byte[] inputBuffer, byte[] outputBuffer, int[] nExpectBufLen) {
        byte[] yuvI420 = new byte[width];
        encodedCount = 0;

        if (sdkLevel == Build.VERSION_CODES.LOLLIPOP) {
            // For a 1536-byte frame (32x32 I420), uvStart is 1024, the luma size, and u is 1280,
            // where the second chroma plane begins.
            int uvStart = width * 2 / 3;
            int u = uvStart * 5 / 4;

            System.arraycopy(inputBuffer, 0, yuvI420, 0, uvStart);

            // Interleave the separate U and V planes into one UV plane
            for (int i = 0; i < uvStart / 4; i++) {

                // With those numbers the loop runs 256 times, filling bytes 1024 to 1535; bytes
                // from the plane at uvStart go to even slots and bytes from the plane at u go to
                // odd slots.
                yuvI420[uvStart + i * 2 + 1] = inputBuffer[u + i];
                yuvI420[uvStart + i * 2] = inputBuffer[uvStart + i];

            }
        }
        try {
            ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            ByteBuffer[] outputBuffers = this.codec.getOutputBuffers();
            int inputBufferIndex;
            inputBufferIndex = this.codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer0 = inputBuffers[inputBufferIndex];
                inputBuffer0.clear();
                if (sdkLevel == Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer0.put(yuvI420);
                } else if (sdkLevel == Build.VERSION_CODES.KITKAT) {
                    inputBuffer0.put(inputBuffer);
                }
                // The timestamp is in microseconds since startTimeMs, so 40 ms elapsed gives
                // 40000.
                this.codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.length, (System.currentTimeMillis() - startTimeMs) * 1000, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 500 microseconds; any negative index, such as no output ready or a
            // format-change notice, ends the drain loop.
            int outputBufferIndex = this.codec.dequeueOutputBuffer(bufferInfo, 500);
            int offset = 0;
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer0 = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer0.get(outData);
                // Packets sit back to back at a running offset: packets of 800 and 120 bytes fill
                // bytes 0 to 919.
                System.arraycopy(outData, 0, outputBuffer, offset, outData.length);
                offset += outData.length;
                this.codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = this.codec.dequeueOutputBuffer(bufferInfo, 400);
                nExpectBufLen[encodedCount] = outData.length;
                encodedCount++;
            }
        } catch (Throwable t) {
            // Errors are printed and swallowed, and the method still returns the count copied
            // before the failure.
            t.printStackTrace();
        }

        return encodedCount;
    }

    public VideoEffect effect;
    public float brightness = 0.0f;
    public float contrast = 1.0f;
    public float saturation = 1.0f;
    public float hue = 0.0f;
    public float sharpen = 0.0f;
    public boolean filterEnabled = false;
    public int width;
    public int height;

    public TranscodingAPI.TranWaterMark[] waterMarks;
    public TranscodingAPI.TranDynamicWater dynamicWater;

    public FileOutputStream inputDumpStream;
    public FileOutputStream outputDumpStream;

    // Number of filtered frames before the adjustment parameters are applied
    public int filterWarmup = 2;

    public int dynamicFrameIndex = 0;
    public int dynamicFrameCount = 0;

    /**
     * Resets the adjustments and warmup on every call, but builds the VideoEffect only when none
     * exists, so a later call with another useFilter keeps the first effect.
     */
    public void initEffect(Context context, int width, int height, boolean useFilter) {
        this.width = width;
        this.height = height;
        this.brightness = 0.0f;
        this.contrast = 1.0f;
        this.saturation = 1.0f;
        this.hue = 0.0f;
        this.sharpen = 0.0f;
        this.filterEnabled = useFilter;
        this.filterWarmup = 2;


        if (this.effect == null) {
            this.effect = VideoEffectFactory.getVCloudEffect();
            this.effect.init(context, useFilter, false);
            LogUtil.instance().i("lsVideoMediaCodec", "initEffect useFilter: " + useFilter);
        }
    }

    public void release() {
        if (this.effect != null) {
            // unInit is skipped at KITKAT_WATCH and below, yet the reference is cleared, so the
            // next initEffect builds a new effect.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                this.effect.unInit();
            }
            this.effect = null;
        }

        try {
            if (inputDumpStream != null) {
                inputDumpStream.close();
                inputDumpStream = null;
            }

            if (outputDumpStream != null) {
                outputDumpStream.close();
                outputDumpStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored values reach the effect only in YUVProcess when the warmup counter hits zero.
     */
    public void setFilterParams(float brightness, float contrast, float saturation, float hue, float sharpen) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        this.sharpen = sharpen;
        this.filterEnabled = true;
    }

    public void setWaterMarks(TranscodingAPI.TranWaterMark[] waterMarks) {
        this.waterMarks = waterMarks;
    }

    public void setDynamicWater(TranscodingAPI.TranDynamicWater dynamicWater) {
        this.dynamicWater = dynamicWater;
    }

    /**
     * Edits data in place in the order filter, static watermarks, animated watermark, and returns
     * 0; pts is compared directly with watermark start and duration.
     */
    public int YUVProcess(int nVideoCount, long pts, byte[] data) {

        // At most 921600 pixels: 720x1280 is filtered, while 1080x1920 (2073600) only gets
        // watermarks.
        if (filterEnabled && (this.width * this.height <= 720 * 1280)) {
            byte[] rgbaData = this.effect.filterBufferToRGBA(VideoEffect.DataFormat.YUV420, data, width, height);
            this.effect.toI420(rgbaData, VideoEffect.DataFormat.RGBA, width, height, data);
            // Starting from 2, the adjustments are pushed once, right after the second filtered
            // frame.
            if (this.filterWarmup > 0) {
                --this.filterWarmup;
                if (this.filterWarmup == 0) {
                    this.effect.setBrightness(this.brightness);
                    this.effect.setContrast(this.contrast);
                    this.effect.setSaturation(this.saturation);
                    this.effect.setHue(this.hue);
                    this.effect.setSharpen(this.sharpen);
                }
            }
        }

        if (waterMarks != null) {
            for (TranscodingAPI.TranWaterMark waterMark : waterMarks) {
                int startTime = waterMark.getStart();
                int endTime = startTime + waterMark.getDuration();
                // Both ends count: start 1000 with duration 500 covers pts 1000 through 1500.
                if (pts >= startTime && pts <= endTime && waterMark.bitmapBuffer != null && waterMark.getBitmap() != null) {
                    this.effect.addBitmapToI420(data, width, height, waterMark.bitmapBuffer, waterMark.getBitmap().getWidth(), waterMark.getBitmap().getHeight(),
                            waterMark.getRect(), waterMark.getX(), waterMark.getY());
                }
            }
        }

        if (dynamicWater != null) {
            int startTime = dynamicWater.getStart();
            int endTime = startTime + dynamicWater.getDuration();
            if (pts >= startTime && pts <= endTime) {
                // Each bitmap lasts getFps() calls: with fps 3 and two bitmaps, calls 1 to 3 draw
                // bitmap 0, calls 4 to 6 draw bitmap 1, and the seventh only rewinds the index.
                if (this.dynamicFrameIndex < this.dynamicWater.getBitmapArray().length) {
                    if (this.dynamicWater.bufferArray.get(this.dynamicFrameIndex) != null && this.dynamicWater.getBitmapArray()[this.dynamicFrameIndex] != null) {
                        this.effect.addBitmapToI420(data, width, height, this.dynamicWater.bufferArray.get(this.dynamicFrameIndex), this.dynamicWater.getBitmapArray()[this.dynamicFrameIndex].getWidth(),
                                this.dynamicWater.getBitmapArray()[this.dynamicFrameIndex].getHeight(), this.dynamicWater.getRect(), this.dynamicWater.getX(), this.dynamicWater.getY());
                    }
                    // The count advances even when the entry is null, so a missing bitmap still
                    // uses its slot.
                    dynamicFrameCount++;
                    if (dynamicFrameCount == this.dynamicWater.getFps()) {
                        this.dynamicFrameIndex++;
                        dynamicFrameCount = 0;
                    }
                } else {
                    this.dynamicFrameIndex = 0;
                }
            }
        }

        return 0;
    }
}
