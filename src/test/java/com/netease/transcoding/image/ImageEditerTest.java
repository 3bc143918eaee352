/*
 * Exercises the image editor under Robolectric with native graphics: the licence gate on init, the
 * filter that renders a source bitmap onto a NeteaseView from its own looper thread, watermark
 * placement, clamped cropping and the touch-driven mosaic. The filter tests reach into
 * ImageEditerImpl and the view to read the effect thread, the effect object and a drawn-frame
 * counter. They use getFilterBitmap as the point after which queued renders have run. tearDown
 * releases mosaic and editor and clears the licence flag, so each test begins unlicensed and must
 * call start or set the flag itself. Pixel checks compare against small synthetic bitmaps so each
 * expected value can be traced by hand.
 */
package com.netease.transcoding.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import app.image.ImageEditerImpl;
import app.image.ImageFilter;
import app.verify.VerifyManager;

import com.netease.transcoding.image.mosaic.MosaicView;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditerTest {
    private final ImageEditer editer = ImageEditer.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Releases the mosaic and the editor and clears the licence flag, static state that
        // outlives the test, so the next test starts unlicensed.
        editer.unInitMosaic();
        editer.unInit();
        VerifyManager.Holder.INSTANCE.verified = false;
    }

    private void start() {
        // The flag is set before init; with it false, init returns false, as
        // initRefusesNullContextEmptyKeyAndUnlicensedUse shows.
        VerifyManager.Holder.INSTANCE.verified = true;
        assertTrue(editer.init(context, "key"));
    }

    /** 100x50, opaque: red steps from 0 to 255 at x = 50, green is 2x, blue is 4y (every pixel differs). */
    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 100; x++) {
                b.setPixel(x, y, Color.rgb(x < 50 ? 0 : 255, 2 * x, 4 * y));
            }
        }
        return b;
    }

    private static Bitmap solid(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    @Test
    public void initRefusesNullContextEmptyKeyAndUnlicensedUse() {
        // A null context and an empty key are refused; the init after them has valid arguments and
        // fails only because the flag is false.
        assertFalse(editer.init(null, "key"));
        assertFalse(editer.init(context, ""));
        // the licence server refuses: nothing runs
        assertFalse(editer.init(context, "key"));
        // After the refused init, crop returns null and records VERIFY_FAILED as its last error,
        // while initMosaic returns the same code directly.
        assertNull(editer.crop(picture(), 0, 0, 10, 10));
        assertEquals(ImageEditer.VERIFY_FAILED, editer.getLastErrorCode());
        assertEquals(ImageEditer.VERIFY_FAILED, editer.initMosaic(new MosaicView(context), picture(), 20));
    }

    /**
     * The counter is read while holding the monitor of view.frameTimes, so the value is consistent
     * with any update made under that same lock on the effect thread.
     */
    private static int drawn(NeteaseView view) {
        synchronized (view.frameTimes) {
            return view.drawnFrames;
        }
    }

    @Test
    public void filterDrawsOnTheViewAndGivesTheSourcePixelsUntilUnInit() throws Exception {
        start();
        // Before initFilter there is no filter, so these setters report false.
        assertFalse(editer.setFilterType(VideoEffect.FilterType.none));
        assertFalse(editer.setFilterStrength(0.5f));
        assertFalse(editer.setBeautyLevel(3));

        Bitmap src = picture();
        NeteaseView view = new NeteaseView(context);
        ImageEditer.ImageFilterParam param = new ImageEditer.ImageFilterParam();
        param.filterType = VideoEffect.FilterType.none;
        param.beautyLevel = 3;
        // A null source bitmap is rejected with ILLEGAL_PARAMETERS.
        assertEquals(ImageEditer.ILLEGAL_PARAMETERS, editer.initFilter(null, param, view));
        assertEquals(ImageEditer.SUCCESS, editer.initFilter(src, param, view));
        ImageFilter filter = ((ImageEditerImpl) editer).filter;
        // The beauty level from the param is already on the effect when initFilter returns.
        assertEquals(3, filter.effect.beautyLevel);

        // getFilterBitmap waits for the effect thread, which has drawn the render queued before it
        assertTrue(editer.getFilterBitmap().sameAs(src));
        // With FilterType.none the result equals the source, and the first render counts as one
        // drawn frame. The setBeautyLevel below queues exactly one more frame, which is seen after
        // the next getFilterBitmap.
        assertEquals(1, drawn(view));
        assertTrue(editer.setBeautyLevel(5));
        editer.getFilterBitmap();
        assertEquals(2, drawn(view));

        // The effect thread is taken from the filter's handler before unInit so it can be joined
        // afterwards.
        Thread effectThread = filter.handler.getLooper().getThread();
        editer.unInit();
        effectThread.join(10000);
        // After unInit the thread has ended and the effect and the view are released, so
        // getFilterBitmap gives null and the setters give false.
        assertFalse(effectThread.isAlive());
        assertNull(filter.effect);
        assertFalse(view.initialized);
        assertNull(editer.getFilterBitmap());
        assertFalse(editer.setFilterStrength(1f));
    }

    @Test
    public void unInitFilterRemovesItsSurfaceCallbackSoTheNextFilterRedraws() {
        start();
        NeteaseView view = new NeteaseView(context);
        // Robolectric's fake holder lets the test fire surface callbacks by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        assertEquals(ImageEditer.SUCCESS, editer.initFilter(picture(), null, view));
        editer.unInitFilter();
        // Every callback still registered after unInitFilter is told the surface was destroyed,
        // and then a new size is reported, as when a view goes away and comes back.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        holder.emitSurfaceChanged(0, 100, 50);

        Bitmap second = solid(100, 50, Color.GREEN);
        assertEquals(ImageEditer.SUCCESS, editer.initFilter(second, null, view));
        assertTrue(editer.getFilterBitmap().sameAs(second));
        // After the second initFilter the count must rise by exactly one per surface change, so
        // before + 1 fails if more than one draw follows the event.
        int before = drawn(view);
        holder.emitSurfaceChanged(0, 100, 50);
        editer.getFilterBitmap();
        assertEquals(before + 1, drawn(view));
    }

    @Test
    public void unInitFilterRightAfterASetterReleasesTheEffectWithoutAnError() throws Exception {
        start();
        NeteaseView view = new NeteaseView(context);
        Bitmap src = picture();
        // Exceptions thrown on the effect thread never reach the test thread, so a default handler
        // collects them for the check after the loop.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            // Each round releases the filter straight after queuing a setter; repeating it twenty
            // times makes a timing-dependent ordering of the two more likely to show.
            for (int i = 0; i < 20; i++) {
                editer.initFilter(src, null, view);
                ImageFilter filter = ((ImageEditerImpl) editer).filter;
                Thread effectThread = filter.handler.getLooper().getThread();
                editer.setFilterStrength(0.5f);
                editer.unInitFilter();
                effectThread.join(10000);
                // The effect must be null once the thread has been joined, whether or not the
                // setter ran first.
                assertNull(filter.effect);
            }
        } finally {
            // The previous handler is restored even when an assertion fails, so other tests keep
            // their own handling.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * The xhdpi qualifier sets density 2, so each dp margin is two pixels.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void waterMarkLandsAtEachAnchorWithMarginsInDp() {
        start();
        Bitmap src = solid(100, 80, Color.BLUE);
        Bitmap mark = solid(10, 6, Color.RED);
        VideoEffect.Rect[] anchors = {VideoEffect.Rect.leftTop, VideoEffect.Rect.rightTop,
                VideoEffect.Rect.leftBottom, VideoEffect.Rect.rightBottom, VideoEffect.Rect.center};
        // margins 3dp, 2dp at density 2 are 6px, 4px
        int[][] corners = {{6, 4}, {84, 4}, {6, 70}, {84, 70}, {51, 41}};
        // With margins of 6 and 4 px, the 10x6 mark's top-left is at x 6 or 100 - 10 - 6 = 84 and
        // at y 4 or 80 - 6 - 4 = 70. At center it is (100 - 10) / 2 + 6 = 51 and (80 - 6) / 2 + 4
        // = 41, so the margins shift the centre too.
        for (int i = 0; i < anchors.length; i++) {
            Bitmap out = editer.addWaterMark(src, mark, anchors[i], 3, 2);
            // Every pixel is compared: the mark's 10x6 block must be red and all others the source
            // blue.
            for (int y = 0; y < 80; y++) {
                for (int x = 0; x < 100; x++) {
                    int dx = x - corners[i][0], dy = y - corners[i][1];
                    boolean onMark = dx >= 0 && dx < 10 && dy >= 0 && dy < 6;
                    if (out.getPixel(x, y) != (onMark ? Color.RED : Color.BLUE)) {
                        fail(anchors[i] + " wrong at " + x + "," + y);
                    }
                }
            }
        }
        // A null mark gives null, with ILLEGAL_PARAMETERS as the last error.
        assertNull(editer.addWaterMark(src, null, VideoEffect.Rect.leftTop, 3, 2));
        assertEquals(ImageEditer.ILLEGAL_PARAMETERS, editer.getLastErrorCode());
    }

    @Test
    public void cropClampsTheRegionAndRefusesAnOversize() {
        // crop needs only the licence flag here, not init.
        VerifyManager.Holder.INSTANCE.verified = true;
        Bitmap src = picture();
        // The region 80..120 runs past the width of 100, so it is moved left to 60..100, and y -5
        // is moved to 0. The 40x20 size is kept, as the corner pixels (60,0) and (99,19) show.
        Bitmap out = editer.crop(src, 80, -5, 40, 20);
        assertEquals(40, out.getWidth());
        assertEquals(20, out.getHeight());
        assertEquals(src.getPixel(60, 0), out.getPixel(0, 0));
        assertEquals(src.getPixel(99, 19), out.getPixel(39, 19));
        // A width of 101 cannot fit in 100 at any position, so the result is null with
        // ILLEGAL_PARAMETERS.
        assertNull(editer.crop(src, 0, 0, 101, 10));
        assertEquals(ImageEditer.ILLEGAL_PARAMETERS, editer.getLastErrorCode());
    }

    /** A stroke along picture row 25 from x0 to x1, on a view laid out 300x100 (scale 2, picture from x = 50). */
    private static void stroke(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {x0, (x0 + x1) / 2, x1, x1};
        for (int i = 0; i < actions.length; i++) {
            // Picture x maps to view x 50 + 2x and row 25 to view y 50. The four events are one
            // millisecond apart: down, moves to the midpoint and to the end, then up at the end.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 50 + 2 * xs[i], 50, 0));
        }
    }

    /** Distance from the centre of pixel (x, y) to the segment from x0 to x1 on row 25. */
    private static double distance(int x, int y, float x0, float x1) {
        double px = x + 0.5;
        // The horizontal distance is zero between x0 and x1, so the pixels within a radius form a
        // band with rounded ends, the shape a round brush leaves.
        return Math.hypot(px < x0 ? x0 - px : (px > x1 ? px - x1 : 0), y + 0.5 - 25);
    }

    @Test
    public void mosaicPaintsTheTouchedBandErasesItAndSwitchesType() {
        VerifyManager.Holder.INSTANCE.verified = true;
        Bitmap bg = picture();
        MosaicView view = new MosaicView(context);
        // A null view is rejected.
        assertEquals(ImageEditer.ILLEGAL_PARAMETERS, editer.initMosaic(null, bg, 20));
        // Laying the view out at 300x100 over the 100x50 picture gives the scale of 2 that stroke
        // and the brush sizes assume.
        view.layout(0, 0, 300, 100);
        // a brush of 20 view pixels is 10 picture pixels
        assertEquals(ImageEditer.SUCCESS, editer.initMosaic(view, bg, 20));
        // Before any stroke the mosaic output equals the background.
        assertTrue(editer.getMosaicBitmap().sameAs(bg));

        // The first stroke paints with a brush of 10 picture pixels, radius 5. After
        // setMosaicMode(false) and size 40, the second stroke erases across x 10 to 30 with radius
        // 10.
        stroke(view, 20, 80);
        editer.setMosaicMode(false);
        editer.setMosaicSize(40);
        stroke(view, 10, 30);
        Bitmap out = editer.getMosaicBitmap();
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 100; x++) {
                double painted = distance(x, y, 20, 80), erased = distance(x, y, 10, 30);
                int want;
                // The thresholds sit one pixel either side of each brush radius, 10 for the eraser
                // and 5 for the paint. Pixels well inside the eraser or well outside both bands
                // show the background. Pixels well inside the paint and clear of the eraser show
                // the block mosaic.
                if (erased < 9 || (erased > 11 && painted > 6)) {
                    want = bg.getPixel(x, y);
                } else if (erased > 11 && painted < 4) {
                    // BASE: 10x10 blocks of their top-left pixel
                    want = bg.getPixel(x - x % 10, y - y % 10);
                } else {
                    continue; // anti-aliased edge
                }
                if (out.getPixel(x, y) != want) {
                    fail("wrong at " + x + "," + y);
                }
            }
        }

        // GLASS: a box blur of radius 8 across and down; red at x = 50 sees 9 of 17 pixels at 255
        editer.setMosaicType(ImageEditer.MosaicType.GLASS, null);
        // At (49,25) the window 41..57 holds 8 pixels of red 255, and 8 * 255 / 17 = 120; green
        // averages 2x over the window to 98, and blue averages 4y over rows 17..33 to 100. Pixel
        // (50,5) lies outside the painted band and (25,25) inside the erased one, so both keep the
        // background.
        out = editer.getMosaicBitmap();
        assertEquals(Color.rgb(135, 100, 100), out.getPixel(50, 25));
        assertEquals(Color.rgb(120, 98, 100), out.getPixel(49, 25));
        assertEquals(bg.getPixel(50, 5), out.getPixel(50, 5));
        assertEquals(bg.getPixel(25, 25), out.getPixel(25, 25));

        // With a custom picture the painted band shows that picture: (60,25) is magenta, while
        // (60,5), outside the band, is unchanged.
        editer.setMosaicType(ImageEditer.MosaicType.CUSTOM, solid(4, 2, Color.MAGENTA));
        out = editer.getMosaicBitmap();
        assertEquals(Color.MAGENTA, out.getPixel(60, 25));
        assertEquals(bg.getPixel(60, 5), out.getPixel(60, 5));

        editer.unInitMosaic();
        // After unInitMosaic there is no mosaic bitmap.
        assertNull(editer.getMosaicBitmap());
    }
}
