/*
 * Logs MediaPlayer errors and returns false, which by MediaPlayer's contract makes the player call
 * its completion listener next.
 */
package app.player;

import android.media.MediaPlayer;

import com.netease.transcoding.util.LogUtil;

public class ErrorListener implements MediaPlayer.OnErrorListener {
    public ErrorListener(MediaPlayerSysImpl player) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.instance().e("MediaPlayerSysImpl", "onError  what: " + what + " extra: " + extra);
        return false;
    }
}
