package app.media.manager;

/**
 * Applies MusicManager's decision to the recording session's music mix flag.
 */
public class MusicCallback {
    public final MediaRecordImpl impl;

    public MusicCallback(MediaRecordImpl impl) {
        this.impl = impl;
    }

    public void setMixEnabled(boolean enabled) {
        if (impl.session != null) {
            impl.session.setMixEnabled(enabled);
        }
    }
}
