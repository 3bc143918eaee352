/*
 * Handles the end of a camera switch by passing the result to the manager's event listener; switch
 * errors are only logged.
 */
package app.media.manager;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

public class CameraSwitchObserver implements CameraVideoCapturer.CameraSwitchHandler {

    public final VideoManager manager;

    public CameraSwitchObserver(VideoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        CaptureEventListener listener = manager.eventListener;
        if (listener != null) {
            listener.onCameraSwitchDone(isFrontCamera);
        }
        // The next four frames that pass the decimator are still processed but are not captured,
        // drawn or given to the frame listener; FrameObserver counts this down.
        manager.skipFrames = 4;
        LogUtil.instance().i("VideoManager", "switchCamera done isFrontCamera: " + isFrontCamera);
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        LogUtil.instance().i("VideoManager", "switchCamera error: " + errorDescription);
    }
}
