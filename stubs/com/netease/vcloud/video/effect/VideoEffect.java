/*
 * Stand-in for NetEase's vcloud effect engine (a GPU renderer), which is not available here. The
 * renderer is not rebuilt: the GPU members hand back a texture id and the filter type, filter level
 * and beauty level are only stored. The CPU members that the SDK's output rests on do their real
 * work: bitmap and I420 frames to RGBA with the stored colour adjustments, RGBA to I420, and
 * watermark blending into I420 frames.
 */
package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class VideoEffect {

    public enum FilterType {
        none
    }

    /**
     * Anchor of a watermark; the x and y margins are measured from the anchored edges.
     */
    public enum Rect {
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        center
    }

    public enum DataFormat {
        YUV420,
        RGBA
    }

    public Context context;
    public boolean useFilter;
    public boolean initialized;
    public int textureId;

    public FilterType filterType = FilterType.none;
    public float filterLevel;
    public int beautyLevel;

    public float brightness = 0.0f;
    public float contrast = 1.0f;
    public float saturation = 1.0f;
    public float hue = 0.0f;
    public float sharpen = 0.0f;

    public void init(Context context, boolean useFilter, boolean mirror) {
        this.context = context;
        this.useFilter = useFilter;
        this.initialized = true;
    }

    public void unInit() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        context = null;
        initialized = false;
    }

    public void setFilterType(FilterType type) {
        filterType = type;
    }

    public void setFilterLevel(float level) {
        filterLevel = level;
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    /** -1..1, added to each channel (0 leaves the picture as it is). */
    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    /** Factor around mid grey (1 leaves the picture as it is). */
    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    /** Factor of the colour against its luma (1 leaves the picture as it is). */
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    /** Rotation of the chroma in degrees (0 leaves the picture as it is). */
    public void setHue(float hue) {
        this.hue = hue;
    }

    /** Strength of an unsharp mask over the four neighbours (0 leaves the picture as it is). */
    public void setSharpen(float sharpen) {
        this.sharpen = sharpen;
    }

    /** GPU path: the renderer is not rebuilt, so the texture is handed back as it is. */
    public int filterTexture(int textureId, int width, int height) {
        return textureId;
    }

    /** GPU path: hands back the id of the texture that the bitmap is drawn from. */
    public int filterBitmapToTexture(Bitmap bitmap, int width, int height) {
        if (textureId == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
        }
        return textureId;
    }

    /** Byte offsets of red, green, blue and alpha in a pixel as Bitmap buffers hold it. */
    private static final int[] RGBA = {0, 1, 2, 3};
    private static int[] bitmapLayout;

    /**
     * Where Bitmap.copyPixelsToBuffer puts red, green, blue and alpha on this platform: RGBA order
     * on Android, the host's own order elsewhere.
     */
    private static int[] bitmapLayout() {
        if (bitmapLayout != null) {
            return bitmapLayout;
        }
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(Color.argb(255, 1, 2, 3));
        ByteBuffer buffer = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(buffer);
        int[] layout = new int[4];
        for (int i = 0; i < 4; i++) {
            int value = buffer.get(i) & 0xff;
            layout[value == 255 ? 3 : value - 1] = i;
        }
        bitmapLayout = layout;
        return layout;
    }

    /**
     * The bitmap's pixels (width * height * 4 bytes, RGBA as Bitmap buffers hold them, so that
     * copyPixelsFromBuffer takes them back), with the colour adjustments applied.
     */
    public byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height) {
        Bitmap src = bitmap;
        if (src.getConfig() != Bitmap.Config.ARGB_8888 || src.getWidth() != width || src.getHeight() != height) {
            src = Bitmap.createScaledBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false), width, height, true);
        }
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        src.copyPixelsToBuffer(buffer);
        byte[] rgba = buffer.array();
        adjust(rgba, width, height, bitmapLayout());
        return rgba;
    }

    /** An I420 (or RGBA) frame as RGBA bytes, with the colour adjustments applied. */
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        byte[] rgba = new byte[width * height * 4];
        if (format == DataFormat.RGBA) {
            System.arraycopy(data, 0, rgba, 0, rgba.length);
        } else {
            int frame = width * height;
            int chromaWidth = (width + 1) / 2;
            int uStart = frame;
            int vStart = frame + chromaWidth * ((height + 1) / 2);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = (y / 2) * chromaWidth + x / 2;
                    int yy = (data[y * width + x] & 0xff) - 16;
                    int u = (data[uStart + c] & 0xff) - 128;
                    int v = (data[vStart + c] & 0xff) - 128;
                    int i = (y * width + x) * 4;
                    rgba[i] = (byte) clamp(Math.round(1.164f * yy + 1.596f * v));
                    rgba[i + 1] = (byte) clamp(Math.round(1.164f * yy - 0.391f * u - 0.813f * v));
                    rgba[i + 2] = (byte) clamp(Math.round(1.164f * yy + 2.018f * u));
                    rgba[i + 3] = (byte) 0xff;
                }
            }
        }
        adjust(rgba, width, height, RGBA);
        return rgba;
    }

    /** Converts RGBA bytes to I420 into out, which holds at least width * height * 3 / 2 bytes. */
    public void toI420(byte[] rgba, DataFormat format, int width, int height, byte[] out) {
        int frame = width * height;
        int chromaWidth = (width + 1) / 2;
        int uStart = frame;
        int vStart = frame + chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = rgba[i] & 0xff;
                int g = rgba[i + 1] & 0xff;
                int b = rgba[i + 2] & 0xff;
                out[y * width + x] = (byte) clamp(Math.round(0.257f * r + 0.504f * g + 0.098f * b + 16));
                if (y % 2 == 0 && x % 2 == 0) {
                    int c = (y / 2) * chromaWidth + x / 2;
                    out[uStart + c] = (byte) clamp(Math.round(-0.148f * r - 0.291f * g + 0.439f * b + 128));
                    out[vStart + c] = (byte) clamp(Math.round(0.439f * r - 0.368f * g - 0.071f * b + 128));
                }
            }
        }
    }

    /**
     * Blends a mark (premultiplied, as Bitmap.copyPixelsToBuffer gives it) into an I420 frame.
     * The anchor picks the frame corner (or the centre) that x and y are measured from; the part of
     * the mark outside the frame is left out.
     */
    public void addBitmapToI420(byte[] i420, int width, int height, byte[] rgba, int markWidth, int markHeight,
                                Rect rect, int x, int y) {
        int left = x;
        int top = y;
        if (rect == Rect.rightTop || rect == Rect.rightBottom) {
            left = width - markWidth - x;
        }
        if (rect == Rect.leftBottom || rect == Rect.rightBottom) {
            top = height - markHeight - y;
        }
        if (rect == Rect.center) {
            left = (width - markWidth) / 2 + x;
            top = (height - markHeight) / 2 + y;
        }
        int frame = width * height;
        int chromaWidth = (width + 1) / 2;
        int uStart = frame;
        int vStart = frame + chromaWidth * ((height + 1) / 2);
        int[] layout = bitmapLayout();
        for (int my = 0; my < markHeight; my++) {
            int fy = top + my;
            if (fy < 0 || fy >= height) {
                continue;
            }
            for (int mx = 0; mx < markWidth; mx++) {
                int fx = left + mx;
                if (fx < 0 || fx >= width) {
                    continue;
                }
                int i = (my * markWidth + mx) * 4;
                int a = rgba[i + layout[3]] & 0xff;
                if (a == 0) {
                    continue;
                }
                float keep = 1.0f - a / 255.0f;
                int r = rgba[i + layout[0]] & 0xff;
                int g = rgba[i + layout[1]] & 0xff;
                int b = rgba[i + layout[2]] & 0xff;
                // Premultiplied colour: the mark's share of the offsets scales with its alpha.
                float markY = 0.257f * r + 0.504f * g + 0.098f * b + 16 * a / 255.0f;
                int yIndex = fy * width + fx;
                i420[yIndex] = (byte) clamp(Math.round(markY + keep * (i420[yIndex] & 0xff)));
                if (fy % 2 == 0 && fx % 2 == 0) {
                    int c = (fy / 2) * chromaWidth + fx / 2;
                    float markU = -0.148f * r - 0.291f * g + 0.439f * b + 128 * a / 255.0f;
                    float markV = 0.439f * r - 0.368f * g - 0.071f * b + 128 * a / 255.0f;
                    i420[uStart + c] = (byte) clamp(Math.round(markU + keep * (i420[uStart + c] & 0xff)));
                    i420[vStart + c] = (byte) clamp(Math.round(markV + keep * (i420[vStart + c] & 0xff)));
                }
            }
        }
    }

    /**
     * Applies brightness, contrast, saturation, hue and then sharpen in place to pixels whose red,
     * green and blue sit at the layout's offsets.
     */
    private void adjust(byte[] rgba, int width, int height, int[] layout) {
        int red = layout[0];
        int green = layout[1];
        int blue = layout[2];
        boolean colour = brightness != 0.0f || contrast != 1.0f || saturation != 1.0f || hue != 0.0f;
        if (colour) {
            double angle = Math.toRadians(hue);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            for (int i = 0; i < width * height * 4; i += 4) {
                float r = (rgba[i + red] & 0xff) + brightness * 255;
                float g = (rgba[i + green] & 0xff) + brightness * 255;
                float b = (rgba[i + blue] & 0xff) + brightness * 255;
                r = (r - 128) * contrast + 128;
                g = (g - 128) * contrast + 128;
                b = (b - 128) * contrast + 128;
                // Luma plus the two chroma axes of YIQ; saturation scales and hue turns the chroma.
                float luma = 0.299f * r + 0.587f * g + 0.114f * b;
                float ci = 0.596f * r - 0.274f * g - 0.322f * b;
                float cq = 0.211f * r - 0.523f * g + 0.312f * b;
                float i2 = (ci * cos - cq * sin) * saturation;
                float q2 = (ci * sin + cq * cos) * saturation;
                rgba[i + red] = (byte) clamp(Math.round(luma + 0.956f * i2 + 0.621f * q2));
                rgba[i + green] = (byte) clamp(Math.round(luma - 0.272f * i2 - 0.647f * q2));
                rgba[i + blue] = (byte) clamp(Math.round(luma - 1.106f * i2 + 1.703f * q2));
            }
        }
        if (sharpen != 0.0f && width > 2 && height > 2) {
            byte[] src = rgba.clone();
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    int i = (y * width + x) * 4;
                    for (int ch : new int[]{red, green, blue}) {
                        int centre = src[i + ch] & 0xff;
                        int around = (src[i + ch - 4] & 0xff) + (src[i + ch + 4] & 0xff)
                                + (src[i + ch - width * 4] & 0xff) + (src[i + ch + width * 4] & 0xff);
                        rgba[i + ch] = (byte) clamp(Math.round(centre + sharpen * (4 * centre - around)));
                    }
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
