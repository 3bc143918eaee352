package app.media.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.media.manager.MusicCallback;
import app.media.manager.MusicPlayer;

import com.netease.transcoding.util.LogUtil;

/**
 * Decides whether the music is mixed into the recording. Through the loudspeaker the microphone
 * already hears it, so it is mixed only while it plays and the sound goes to headphones; the
 * receiver follows the audio route as it changes.
 */
public class MusicManager {
    public Context context;
    public BroadcastReceiver receiver;
    public MusicPlayer player;

    /** The player whose decoded music the session mixes: the one handed to this manager. */
    public MusicPlayer createPlayer(Context context) {
        this.context = context;
        return player;
    }

    public void init(Context context, final MusicCallback callback) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                LogUtil.instance().i("MusicManager", "audio route changed: " + intent.getAction());
                callback.setMixEnabled(shouldMix(receiverContext));
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(receiver, filter);
        callback.setMixEnabled(shouldMix(context));
    }

    /** The music is mixed while it plays and the sound goes to headphones. */
    public boolean shouldMix(Context context) {
        return shouldPlay(context) && player.player != null && player.player.isPlaying();
    }

    @SuppressWarnings("deprecation")
    public boolean shouldPlay(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
    }
}
