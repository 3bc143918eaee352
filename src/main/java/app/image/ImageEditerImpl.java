/*
 * Implements the image editing API on top of a license check, a GPU filter pipeline, watermark and
 * crop helpers, and a touch-driven mosaic view. init must run first: it sets up logging, stores
 * the application context and runs the license verification that checkLicense later reads.
 * initFilter and initMosaic each create their helper lazily and keep it until it is released, and
 * the filter setters forward to that helper and then redraw. addWaterMark and crop are one-shot
 * bitmap operations that report failures by returning null and setting errorCode. errorCode is
 * shared state that only some paths write, and getLastErrorCode reads it back.
 */
package app.image;

import app.verify.VerifyManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.transcoding.image.ImageEditer;
import com.netease.transcoding.image.mosaic.MosaicUtil.MosaicMode;
import com.netease.transcoding.image.mosaic.MosaicView;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

public class ImageEditerImpl extends ImageEditer {
    private static final String TAG = "ImageEditerImpl";
    /**
     * Return values of initFilter and initMosaic, and the values stored in errorCode.
     */
    private static final int ERROR_CODE_SUCCESS = 0;
    private static final int ERROR_CODE_LICENSE_INVALID = 1;
    private static final int ERROR_CODE_UNINITIALIZED = 2;
    private static final int ERROR_CODE_PARAM_INVALID = 3;

    /**
     * Application context from init; addWaterMark treats null here as not initialized.
     */
    public Context context;
    public ImageFilter filter;
    public ImageMosaic mosaic;
    /**
     * Written only by checkLicense, addWaterMark, crop and unInit, so other failures leave the
     * previous value.
     */
    public int errorCode = ERROR_CODE_SUCCESS;

    @Override
    public boolean init(Context context, String appkey) {
        // Logging is set up before the arguments are checked, so a rejected init is still logged.
        LogUtil.instance().initLogFile(context, LogUtil.LogLevel.INFO);
        AbstractLog.init(LogUtil.instance());

        LogUtil.instance().i(TAG, "init  context: " + context + "  appkey: " + appkey, true);
        if (context == null || TextUtils.isEmpty(appkey)) {
            LogUtil.instance().e(TAG, "init failed context == null || appkey == null");
            return false;
        }
        // The context is stored before verify runs, so it is kept even when the key fails
        // verification and later calls fail at checkLicense instead.
        VerifyManager.Holder.INSTANCE.init(context);
        // The application context is kept rather than the caller's, so this object and its filter
        // do not hold on to an Activity.
        this.context = context.getApplicationContext();
        return VerifyManager.Holder.INSTANCE.verify(appkey);
    }

    @Override
    public int initFilter(Bitmap src, ImageFilterParam defaultParam, NeteaseView filterView) {
        LogUtil.instance().i(TAG, "initFilter  src: " + src + " defaultParam: " + defaultParam + " filterView: " + filterView, true);
        if (!checkLicense()) {
            return ERROR_CODE_LICENSE_INVALID;
        }

        if (src == null) {
            return ERROR_CODE_PARAM_INVALID;
        }

        // A second call reuses the existing filter, so its src and filterView are ignored; only
        // defaultParam is applied again.
        if (filter == null) {
            filter = new ImageFilter(context, src, filterView);
        }

        if (defaultParam != null) {
            filter.setFilterType(defaultParam.filterType);
            filter.setFilterStrength(defaultParam.filterStrength);
            filter.setBeautyLevel(defaultParam.beautyLevel);
        }
        // Without a view there is nothing to draw on, and results are read through getFilterBitmap
        // instead.
        if (filterView != null) {
            filter.render();
        }
        return ERROR_CODE_SUCCESS;
    }

    @Override
    public boolean setFilterType(VideoEffect.FilterType type) {
        LogUtil.instance().i(TAG, "setFilterType: " + type, true);

        if (filter == null) {
            LogUtil.instance().i(TAG, "setFilterType error because not called initFilter ", true);
            return false;
        }

        // The filter's setters only change effect settings; the render that follows redraws the
        // view with them.
        filter.setFilterType(type);
        filter.render();
        return true;
    }

    @Override
    public boolean setFilterStrength(float strength) {
        LogUtil.instance().i(TAG, "setFilterStrength: " + strength, true);

        if (filter == null) {
            LogUtil.instance().i(TAG, "setFilterStrength error because not called initFilter ", true);
            return false;
        }

        filter.setFilterStrength(strength);
        filter.render();
        return true;
    }

    @Override
    public boolean setBeautyLevel(int level) {
        LogUtil.instance().i(TAG, "setBeautyLevel: " + level, true);

        if (filter == null) {
            LogUtil.instance().i(TAG, "setBeautyLevel error because not called initFilter ", true);
            return false;
        }

        filter.setBeautyLevel(level);
        filter.render();
        return true;
    }

    @Override
    public void unInitFilter() {
        releaseFilter();
    }


    @Override
    public Bitmap getFilterBitmap() {
        LogUtil.instance().i(TAG, "getFilterBitmap", true);
        if (!checkLicense()) {
            return null;
        }

        Bitmap result = null;
        if (filter != null) {
            result = filter.getResultBitmap();
        }
        return result;
    }

    @Override
    public Bitmap addWaterMark(Bitmap src, Bitmap water, VideoEffect.Rect rect, int marginX, int marginY) {
        LogUtil.instance().i(TAG, "addWaterMark  src: " + src + " water: " + water + " rect: " + rect + " x: " + marginX + " y: " + marginY, true);

        if (!checkLicense()) {
            return null;
        }

        if (context == null) {
            errorCode = ERROR_CODE_UNINITIALIZED;
            LogUtil.instance().e(TAG, "addWaterMark but UNINITIALIZED");
            return null;
        }

        if (src == null || water == null || rect == null) {
            errorCode = ERROR_CODE_PARAM_INVALID;
            LogUtil.instance().e(TAG, "addWaterMark illegal param src == null || water == null || rect == null");
            return null;
        }

        Bitmap dstBitmap = null;
        switch (rect) {
            case leftTop:
                dstBitmap = ImageUtils.overlay(src, water, ImageUtils.dpToPx(context, marginX), ImageUtils.dpToPx(context, marginY));
                break;

            case rightTop:
                dstBitmap = ImageUtils.overlay(src, water, src.getWidth() - water.getWidth() - ImageUtils.dpToPx(context, marginX), ImageUtils.dpToPx(context, marginY));
                break;

            case leftBottom:
                dstBitmap = ImageUtils.overlay(src, water, ImageUtils.dpToPx(context, marginX), src.getHeight() - water.getHeight() - ImageUtils.dpToPx(context, marginY));
                break;

            case rightBottom:
                dstBitmap = ImageUtils.overlay(src, water, src.getWidth() - water.getWidth() - ImageUtils.dpToPx(context, marginX), src.getHeight() - water.getHeight() - ImageUtils.dpToPx(context, marginY));
                break;

            // For center, the margins shift the mark away from the middle rather than from an
            // edge. With the same sizes, x = (1080 - 200) / 2 + 30 = 470.
            case center:
                int x = ((src.getWidth() - water.getWidth()) / 2) + ImageUtils.dpToPx(context, marginX);
                int y = ((src.getHeight() - water.getHeight()) / 2) + ImageUtils.dpToPx(context, marginY);
                dstBitmap = ImageUtils.overlay(src, water, x, y);
                break;

            // An unmatched position returns null without changing errorCode.
            default:
                break;
        }

        return dstBitmap;
    }

    @Override
    public Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        LogUtil.instance().i(TAG, "crop  bitmap: " + bitmap + " x: " + x + " y: " + y + " width: " + width + " height: " + height, true);

        if (!checkLicense()) {
            return null;
        }

        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            if (bitmap == null) {
                LogUtil.instance().e(TAG, "crop failed: src == null");
            } else {
                LogUtil.instance().e(TAG, "crop failed: src.width = " + bitmap.getWidth() + " src.height = " + bitmap.getHeight() + " dstWidth= " + width + " dstHeight= " + height);
            }
            errorCode = ERROR_CODE_PARAM_INVALID;
            return null;
        }

        // Negative origins are clamped to 0 before the right and bottom edges are checked.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // Shifts the rectangle left to fit. For a 100-wide bitmap, width 40 and x 80, the sum 120
        // exceeds 100, so x becomes 60.
        if (x + width > bitmap.getWidth()) {
            x = bitmap.getWidth() - width;
        }

        if (y + height > bitmap.getHeight()) {
            y = bitmap.getHeight() - height;
        }

        errorCode = ERROR_CODE_SUCCESS;
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    @Override
    public int initMosaic(MosaicView view, Bitmap bitmap, int size) {
        LogUtil.instance().i(TAG, "initMosaic  bitmap: " + bitmap + " size: " + size + " view: " + view, true);

        if (!checkLicense()) {
            return ERROR_CODE_LICENSE_INVALID;
        }

        if (bitmap == null || view == null) {
            return ERROR_CODE_PARAM_INVALID;
        }

        // As with initFilter, a second call keeps the first mosaic with its view, bitmap and size;
        // setMosaicSize changes the size later.
        if (mosaic == null) {
            mosaic = new ImageMosaic();
            mosaic.init(view, bitmap, size);
        }
        return ERROR_CODE_SUCCESS;
    }

    @Override
    public void setMosaicMode(boolean isMosaic) {
        LogUtil.instance().i(TAG, "setMosaicMode: " + isMosaic, true);
        if (mosaic != null) {
            MosaicMode mode = isMosaic ? MosaicMode.MOSAIC : MosaicMode.ERASER;
            mosaic.setMode(mode);
        }
    }

    @Override
    public void setMosaicType(MosaicType type, Bitmap customBmp) {
        LogUtil.instance().i(TAG, "setMosaicType type: " + type + " customBmp: " + customBmp);
        if (mosaic != null) {
            mosaic.setType(type, customBmp);
        }
    }

    @Override
    public void setMosaicSize(int size) {
        LogUtil.instance().i(TAG, "setMosaicSize: " + size, true);
        if (mosaic != null) {
            mosaic.setSize(size);
        }
    }

    @Override
    public Bitmap getMosaicBitmap() {
        LogUtil.instance().i(TAG, "getMosaicBitmap ", true);
        Bitmap bitmap = null;
        if (mosaic != null) {
            if (mosaic.mosaicView != null) {
                bitmap = mosaic.mosaicView.getMosaicBitmap();
            }
        }
        return bitmap;
    }

    @Override
    public void unInitMosaic() {
        LogUtil.instance().i(TAG, "getMosaicBitmap ", true);
        // Dropping the references lets the next initMosaic build a new mosaic on a new view and
        // bitmap.
        if (mosaic != null) {
            mosaic.mosaicView = null;
            mosaic.background = null;
            mosaic = null;
        }
    }

    @Override
    public int getLastErrorCode() {
        return errorCode;
    }

    @Override
    public void unInit() {
        LogUtil.instance().i(TAG, "unInit", true);
        errorCode = ERROR_CODE_SUCCESS;
        releaseFilter();
    }

    /**
     * Order matters here. The view is unhooked and nulled first, so render tasks still queued skip
     * their draw call. ReleaseTask must be the last task posted, because it quits the looper. It
     * keeps its own reference to the filter, so the effect and handler are still reachable after
     * filter is cleared, and it clears source and context only after the queued tasks have run.
     */
    public final void releaseFilter() {
        if (filter != null) {
            if (filter.view != null) {
                LogUtil.instance().i(ImageFilter.TAG, "mView.unInit()");
                filter.view.unInit();
                // Removing the callback stops surface changes from posting further renders through
                // this filter.
                filter.view.getHolder().removeCallback(filter.callback);
            }
            filter.view = null;
            // effect, handler, source and context are released on the filter's own thread
            filter.postTask(new ReleaseTask(filter));
            // With the field cleared, the filter setters return false and the next initFilter
            // builds a new filter on a new thread.
            filter = null;
        }
    }

    /**
     * Reads the verification state that init produced through VerifyManager; on failure it records
     * the license error code.
     */
    public final boolean checkLicense() {
        if (!VerifyManager.Holder.INSTANCE.verified) {
            LogUtil.instance().e(TAG, "verify failed !");
            errorCode = ERROR_CODE_LICENSE_INVALID;
            return false;
        }
        return true;
    }
}
