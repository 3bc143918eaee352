/*
 * Passes camera capturer events to the event listener held by a VideoManager. Errors go straight
 * to the listener. The first frame marks the listener as camera-opened and sends it the
 * preview-finished message. Each handler reads the listener field once into a local, so clearing
 * the field after the null check cannot cause a null dereference.
 */
package app.media.manager;

import com.netease.transcoding.record.MessageHandler;
import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

public class CameraEventObserver implements CameraVideoCapturer.CameraEventsHandler {

    public final VideoManager manager;

    public CameraEventObserver(VideoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCameraError(String errorDescription) {
        CaptureEventListener listener = manager.eventListener;
        if (listener != null) {
            listener.onCameraError(errorDescription);
        }
    }

    @Override
    public void onCameraFreezed(String errorDescription) {

    }

    @Override
    public void onCameraOpening(int cameraId) {
    }

    @Override
    public void onFirstFrameAvailable() {
        LogUtil.instance().i("VideoManager", "VideoCapturer onFirstFrameAvailable");
        CaptureEventListener listener = manager.eventListener;
        if (listener != null) {
            // The cast throws ClassCastException if the installed listener is any other
            // CaptureEventListener.
            MediaRecordImpl impl = (MediaRecordImpl) listener;
            impl.cameraOpened = true;
            LogUtil.instance().i("MediaRecordImpl", "onCameraOpened MSG_START_PREVIEW_FINISHED");
            impl.sendMessage(MessageHandler.MSG_START_PREVIEW_FINISHED, null);
        }
    }

    @Override
    public void onCameraClosed() {

    }
}
