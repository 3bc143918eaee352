/*
 * Redraws the filtered image whenever the view's surface changes size or format, by posting a
 * render through the filter; creation and destruction are ignored.
 */
package app.image;

import android.view.SurfaceHolder;

public class SurfaceCallback implements SurfaceHolder.Callback {
    public final ImageFilter filter;

    public SurfaceCallback(ImageFilter filter) {
        this.filter = filter;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        filter.render();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
