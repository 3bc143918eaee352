/*
 * Runs when the MediaPlayer finishes preparing a file. It copies the video size onto the decoder
 * so frames are filtered at that size, initialises the view with it, and starts playback. It fires
 * after start and again for each next file CompletionListener prepares; any exception is logged
 * and playback does not start.
 */
package app.player;

import android.media.MediaPlayer;

import com.netease.transcoding.util.LogUtil;

public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final MediaPlayerSysImpl player;

    public PreparedListener(MediaPlayerSysImpl player) {
        this.player = player;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            LogUtil.instance().i("MediaPlayerSysImpl", "onPrepared  width: " + videoWidth + " height: " + videoHeight);
            player.decoder.videoWidth = videoWidth;
            player.decoder.videoHeight = videoHeight;
            if (player.decoder.view != null) player.decoder.view.init(player.decoder.videoWidth, player.decoder.videoHeight);

            player.mediaPlayer.start();
        } catch (Exception e) {
            LogUtil.instance().e("MediaPlayerSysImpl", "onPrepared failed", e);
        }
    }
}
