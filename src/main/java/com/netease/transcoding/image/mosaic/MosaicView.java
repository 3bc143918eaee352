/*
 * Shows a background bitmap fitted and centred in the view, and lets touches paint a mosaic over
 * it. The mosaic image and an ARGB mask are kept at the background's size. Each touch maps view
 * coordinates back to bitmap coordinates with the same scale and offsets that onDraw uses. It then
 * strokes the path since the last ACTION_DOWN into the mask, opaque for MOSAIC and cleared for
 * ERASER, and recomposes. compose rebuilds composed from the background on every change, and
 * setting a new background starts with an empty mask.
 */
package com.netease.transcoding.image.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the background bitmap, fitted to the view. Where the finger moves, a band of the brush
 * width is painted with the mosaic bitmap in MOSAIC mode and wiped back to the background in
 * ERASER mode. The painted band is kept as a mask at the background's size.
 */
public class MosaicView extends View {
    public Bitmap background;
    public Bitmap mosaic;
    /** Opaque where the mosaic shows. */
    public Bitmap mask;
    /**
     * Rebuilt by compose; null while there is no background.
     */
    public Bitmap composed;
    /**
     * Width in view pixels; onTouchEvent divides it by the scale so the band looks this wide on
     * screen.
     */
    public int brushWidth = 20;
    public MosaicUtil.MosaicMode mode = MosaicUtil.MosaicMode.MOSAIC;
    public final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public MosaicView(Context context) {
        super(context);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMosaicBackgroundResource(Bitmap bitmap) {
        background = bitmap;
        // A new ARGB_8888 bitmap starts fully transparent, so nothing is painted over a freshly
        // set background.
        mask = bitmap == null ? null : Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        compose();
    }

    public void setMosaicResource(Bitmap bitmap) {
        mosaic = bitmap;
        compose();
    }

    public void setMosaicBrushWidth(int width) {
        brushWidth = width;
    }

    public void setMosaicMode(MosaicUtil.MosaicMode mode) {
        this.mode = mode;
    }

    /** The background with the painted mosaic, at the background's size. */
    public Bitmap getMosaicBitmap() {
        // Returns an immutable copy, so later strokes do not change the bitmap the caller holds.
        return composed == null ? null : composed.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (background == null || mask == null) {
            return false;
        }
        // Inverse of the onDraw mapping. A 1000x500 bitmap in a 500x500 view gives scale 0.5,
        // offsetX 0 and offsetY 125, so a touch at (250, 250) maps to bitmap point (500, 250).
        float scale = scale();
        float x = (event.getX() - offsetX(scale)) / scale;
        float y = (event.getY() - offsetY(scale)) / scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                // The extra lineTo gives a tap with no movement a segment to stroke.
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            // Up, cancel and other actions consume the event without drawing; the path is reset on
            // the next down.
            default:
                return true;
        }
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
        brush.setStrokeWidth(brushWidth / scale);
        brush.setColor(Color.BLACK);
        // CLEAR makes stroked mask pixels transparent again; with a null xfermode the stroke is
        // opaque black, whose alpha marks where the mosaic shows.
        brush.setXfermode(mode == MosaicUtil.MosaicMode.ERASER ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        // The whole path since the last down is stroked again on each move, over what earlier
        // moves already drew.
        new Canvas(mask).drawPath(path, brush);
        compose();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (composed != null) {
            float scale = scale();
            float left = offsetX(scale);
            float top = offsetY(scale);
            // Uses the same scale and centring as the touch mapping, so painted bands land under
            // the finger.
            canvas.drawBitmap(composed, null,
                    new RectF(left, top, left + composed.getWidth() * scale, top + composed.getHeight() * scale), null);
        }
    }

    /** Draws the background, then the mosaic where the mask is set. */
    private void compose() {
        if (background == null) {
            composed = null;
            return;
        }
        // Starts from a new mutable copy each time, so areas the eraser cleared show the original
        // background again.
        composed = background.copy(Bitmap.Config.ARGB_8888, true);
        if (mosaic != null && mask != null) {
            Bitmap painted = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(painted);
            // The mosaic is drawn at its own size from the top-left corner and is not scaled to
            // the background.
            canvas.drawBitmap(mosaic, 0, 0, null);
            Paint maskPaint = new Paint();
            // DST_IN keeps the mosaic only where the mask has alpha, scaled by that alpha;
            // elsewhere painted stays transparent and the background shows through.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, 0, 0, maskPaint);
            new Canvas(composed).drawBitmap(painted, 0, 0, null);
        }
        invalidate();
    }

    /** View pixels per bitmap pixel; 1 before the view is laid out. */
    private float scale() {
        if (getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        // Fits the bitmap inside the view without changing its aspect ratio by taking the smaller
        // of the two ratios.
        return Math.min((float) getWidth() / background.getWidth(), (float) getHeight() / background.getHeight());
    }

    private float offsetX(float scale) {
        // Centres the bitmap; before layout this is 0, paired with scale 1.
        return getWidth() == 0 ? 0 : (getWidth() - background.getWidth() * scale) / 2;
    }

    private float offsetY(float scale) {
        return getHeight() == 0 ? 0 : (getHeight() - background.getHeight() * scale) / 2;
    }
}
