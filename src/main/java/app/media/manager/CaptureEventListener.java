package app.media.manager;

import android.graphics.Bitmap;

/**
 * Camera and recording events, reported to the application as MessageHandler codes.
 */
public interface CaptureEventListener {
    void onCameraError(String description);

    void onCameraNotSupportFlash();

    void onCameraSwitchDone(boolean frontCamera);

    void onCameraCapture(Bitmap bitmap);

    void onStartSuccess();

    void onStopSuccess(boolean success);

    void onAudioNoPermission();
}
