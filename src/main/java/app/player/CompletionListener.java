package app.player;

import android.media.MediaPlayer;

import com.netease.transcoding.util.LogUtil;

/**
 * With two or more files, moves to the next one, wrapping to index 0 after the last, and prepares
 * it asynchronously.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayerSysImpl player;

    public CompletionListener(MediaPlayerSysImpl player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (player.files != null && player.files.length > 1) {
                player.fileIndex++;
                if (player.fileIndex >= player.files.length) player.fileIndex = 0;
                // reset returns the player to idle, which setDataSource requires. PreparedListener
                // starts playback once preparation ends. After an unhandled error the player is in
                // the error state, where stop throws and reset alone returns it to idle.
                try {
                    mp.stop();
                } catch (IllegalStateException e) {
                    // the error state: nothing to stop
                }
                mp.reset();
                LogUtil.instance().i("MediaPlayerSysImpl", "onCompletion play next: " + player.files[player.fileIndex]);
                mp.setDataSource(player.files[player.fileIndex]);
                player.mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            LogUtil.instance().e("MediaPlayerSysImpl", "onCompletion failed", e);
        }
    }
}
