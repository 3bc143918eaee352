/*
 * Holds a mosaic view with its background bitmap and feeds it the image that painted strokes
 * reveal: pixelated, blurred or a custom bitmap. init must succeed first; until then the setters
 * find no view and return without doing anything. Brush sizes are clamped to 5–100 both at init
 * and in setSize.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.netease.transcoding.image.ImageEditer;
import com.netease.transcoding.image.mosaic.MosaicUtil.MosaicMode;
import com.netease.transcoding.image.mosaic.MosaicView;
import com.netease.transcoding.util.LogUtil;

public class ImageMosaic {
    private static final String TAG = "ImageMosaic";

    public MosaicView mosaicView;
    public Bitmap background;

    public boolean init(MosaicView view, Bitmap src, int size) {
        if (view == null || src == null) {
            LogUtil.instance().e(TAG, "ImageMosaic init failed: view == null || src == null");
            return false;
        }

        background = src;
        mosaicView = view;
        // Clamps the brush width, for example 3 becomes 5 and 250 becomes 100.
        if (size < 5) {
            size = 5;
        } else if (size > 100) {
            size = 100;
        }

        mosaicView.setMosaicBackgroundResource(background);
        // The pixelated background is the default reveal image until setType picks another.
        Bitmap mosaicBitmap = ImageUtils.pixelate(background);
        mosaicView.setMosaicResource(mosaicBitmap);
        mosaicView.setMosaicBrushWidth(size);
        return true;
    }

    public void setMode(MosaicMode mode) {
        LogUtil.instance().i(TAG, "setMode: " + mode);
        if (mosaicView != null) {
            mosaicView.setMosaicMode(mode);
        }
    }

    public void setType(ImageEditer.MosaicType type, Bitmap customBmp) {
        LogUtil.instance().i(TAG, "setType: " + type + " bitmap: " + customBmp);
        if (mosaicView == null) {
            return;
        }

        Bitmap mosaicBitmap;
        switch (type) {
            case BASE:
                // pixelated background
                mosaicBitmap = ImageUtils.pixelate(background);
                mosaicView.setMosaicResource(mosaicBitmap);
                break;

            case GLASS:
                // blurred background, one horizontal and one vertical pass per iteration
                int radius = 8;
                int iterations = 1;
                int w = background.getWidth();
                int h = background.getHeight();
                int[] original = new int[w * h];
                int[] processed = new int[w * h];
                Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                background.getPixels(original, 0, w, 0, 0, w, h);
                // original is the output of the second pass, so after each iteration it holds the
                // blurred pixels, and the next iteration and setPixels read it.
                for (int i = 0; i < iterations; i++) {
                    ImageUtils.stackBlur(original, processed, w, h, radius);
                    ImageUtils.stackBlur(processed, original, h, w, radius);
                }
                resultBitmap.setPixels(original, 0, w, 0, 0, w, h);
                mosaicView.setMosaicResource(resultBitmap);
                break;

            case CUSTOM:
                // custom bitmap scaled to the background size
                if (customBmp == null) {
                    return;
                }
                int bgWidth = background.getWidth();
                int bgHeight = background.getHeight();
                int bmpWidth = customBmp.getWidth();
                int bmpHeight = customBmp.getHeight();
                Matrix matrix = new Matrix();
                // Scales each axis on its own, so the aspect ratio is not kept. A 50×50 bitmap on
                // a 500×250 background is scaled by 10 and 5.
                matrix.postScale((float) bgWidth / bmpWidth, (float) bgHeight / bmpHeight);

                mosaicBitmap = Bitmap.createBitmap(customBmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
                mosaicView.setMosaicResource(mosaicBitmap);
                break;

            default:
                break;
        }
    }

    public void setSize(int size) {
        LogUtil.instance().i(TAG, "setSize: " + size);
        if (mosaicView != null) {
            if (size < 5) {
                size = 5;
            } else if (size > 100) {
                size = 100;
            }
            mosaicView.setMosaicBrushWidth(size);
        }
    }
}
