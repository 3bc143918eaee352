/*
 * Static bitmap, density, API-level, byte and directory helpers that share no state and can be
 * called in any order. overlay and pixelate each draw through a Canvas into a new ARGB_8888 bitmap
 * and leave the input untouched. stackBlur does one horizontal box-blur pass over packed ARGB ints
 * and writes the result transposed. createDirs walks a slash-separated path recursively and makes
 * one directory level per call.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import java.io.File;

/**
 * 图像处理通用库
 */

public class ImageUtils {
    /**
     * Returns a new bitmap the size of bmp1, with bmp1 drawn at the origin and bmp2 drawn at (x,
     * y) on top of it; any part of bmp2 outside bmp1's bounds is clipped. A null bmp1 returns null
     * before anything is allocated.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int x, int y) {
        if (bmp1 == null) {
            return null;
        }

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, x, y, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmOverlay;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results half-up: 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5, while 10dp at density 1.5 gives 15.5, which truncates to 15.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Splits the image into 10x10 blocks and fills each block with the colour of its top-left
     * source pixel. A 25-pixel width gives ceil(2.5) = 3 columns, and the last of them covers x 20
     * to 25.
     */
    public static Bitmap pixelate (Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bitmapNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmapNew);
        int mPixel = 10;
        int mColumns = (int)Math.ceil(width/ (float)mPixel);
        int mRows = (int)Math.ceil(height/(float)mPixel);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        for( int col=0; col<mColumns; col++ ) {
            for( int row=0; row<mRows; row++ ) {
                int y1 = row * mPixel;
                int x1 = col * mPixel;
                int x2 = x1 + mPixel;
                int y2 = y1 + mPixel;
                // Clamping keeps the edge blocks inside the bitmap, and the sampled pixel (x1, y1)
                // is always in range because x1 < width and y1 < height.
                if( x2 > width ) {
                    x2 = width;
                }
                if( y2 > height ) {
                    y2 = height;
                }
                int pixel = bmp.getPixel(x1, y1);
                Rect mRect = new Rect(x1, y1, x2, y2);
                mPaint.setColor(pixel);
                mCanvas.drawRect(mRect, mPaint);
            }
        }
        mCanvas.save();
        return bitmapNew;
    }

    /**
     * Blurs each row with a sliding window of 2*radius+1 pixels, repeating the edge pixels past
     * each end. pix and dest must each hold w*h ints. Because dest is transposed, a second call on
     * dest with w and h swapped would blur the original columns and restore the orientation.
     */
    public static void stackBlur(int[] pix, int[] dest, int w, int h, int radius) {

        int wm = w - 1;

        int div = radius * 2 + 1;

        // Lookup table for the window average. Each channel sum is at most 255*div, which is below
        // div*256, so every index is in range. With radius 1, div is 3, and a sum of 300 maps to
        // 100.
        int[] dv = new int[div * 256];
        for (int i = 0; i < div * 256; i++) {
            dv[i] = (i / div);
        }

        int yi = 0;

        for (int y = 0; y < h; y++) {

            int rsum = 0, gsum = 0, bsum = 0, asum = 0;
            // Sets up the window for x = 0. Negative offsets clamp to index 0, so the first pixel
            // is counted radius+1 times; for radius 2 the window reads pixels 0,0,0,1,2.
            for (int i = -radius; i <= radius; i++) {
                int p = pix[yi + Math.min(wm, Math.max(i, 0))];

                asum += (p >> 24) & 0xff;
                rsum += (p >> 16) & 0xff;
                gsum += (p >> 8) & 0xff;
                bsum += p & 0xff;
            }

            for (int x = 0; x < w; x++) {
                // output is written transposed (column-major)
                dest[y + h * x] = (dv[asum] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                // Slides the window one step: it adds the pixel entering at x+radius+1 (clamped to
                // wm) and removes the pixel leaving at x-radius (clamped to 0), so each output
                // costs constant work whatever the radius.
                int pr = Math.min(wm, x + radius + 1);
                int pl = Math.max(x - radius, 0);

                int prgba = pix[yi + pr];
                int plrgba = pix[yi + pl];

                asum += (((prgba >> 24) & 0xff) - ((plrgba >> 24) & 0xff));
                // Each channel is masked before subtracting, so the difference stays in that
                // channel's bit range; the arithmetic shift keeps its sign.
                rsum += (((prgba & 0xff0000) - (plrgba & 0xff0000)) >> 16);
                gsum += (((prgba & 0xff00) - (plrgba & 0xff00)) >> 8);
                bsum += ((prgba & 0xff) - (plrgba & 0xff));

            }
            yi += w;
        }

    }

    /**
     * --判断系统是否在当前版本之上
     * @param current 当前版本
     * @return 是否在当前版本之上
     */
    public static boolean sdkAtLeast(int current) {
        return Build.VERSION.SDK_INT >= current;
    }

    /**
     * --判断系统是否在18版本之上
     * @return 是否在18版本之上
     */
    public static boolean isApi18OrAbove() {
        // JELLY_BEAN_MR2 is API level 18, so this gives the same result as sdkAtLeast(18).
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }
        return false;
    }

    /**
     * With isLittle true, data0 becomes the high byte: 0x12 and 0x34 give 0x1234, while false
     * gives 0x3412. A high byte of 0x80 or more makes the result negative, so 0xFF,0x01 with true
     * gives -255.
     */
    public static short bytesToShort(byte data0, byte data1, boolean isLittle) {
        short value = 0;
        if (isLittle) {
            value |= data0 & 0xFF;
            value <<= 8;
            value |= data1 & 0xFF;
        } else {
            value |= data1 & 0xFF;
            value <<= 8;
            value |= data0 & 0xFF;
        }
        return value;
    }

    /**
     * 创建多级目录
     * @param baseDir 父目录，可为空
     * @param dir 子目录（级联）
     * @return 创建成功与否
     */
    public static boolean createDirs(File baseDir, String dir) {
        // Needs at least one slash. It creates the segment before the first slash under baseDir
        // (or relative to the working directory when baseDir is null), then recurses on the rest.
        // "a/b/" creates a and a/b, but "a/b" creates only a, because the trailing segment has no
        // slash. The recursive result is ignored, so the return value reflects only the first
        // level.
        int index = -1;
        if ((index = dir.indexOf("/")) == -1) {
            return false;
        }
        // A single leading slash is stripped, and the remaining text must still contain a slash.
        if (index == 0) {
            dir = dir.substring(index + 1, dir.length());
            if ((index = dir.indexOf("/")) == -1) {
                return false;
            }
        }
        File dirFile = null;
        String subDirName = dir.substring(0, index);
        if (baseDir == null) {
            dirFile = new File(subDirName);
        } else {
            dirFile = new File(baseDir.getPath() + "/" + subDirName);
        }
        // An existing directory is accepted as it is, and only a failed mkdir returns false.
        if (!dirFile.exists()) {
            if (!dirFile.mkdir()) {
                return false;
            }
        }
        if (index < dir.length() - 1) {
            createDirs(dirFile, dir.substring(index + 1, dir.length()));
        }
        return true;
    }
}
