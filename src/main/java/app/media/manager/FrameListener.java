package app.media.manager;

/**
 * Receives each preview frame that passed the decimator, on the thread that drew it.
 */
public interface FrameListener {
    void onFrame(int textureId, long timeStamp, float[] transformMatrix);
}
