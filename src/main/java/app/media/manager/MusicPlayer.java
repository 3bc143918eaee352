/*
 * Plays a music file through MediaPlayer while a separate AudioDecoder over the same source
 * produces PCM buffers, which are pulled through getDecodeBuffer for the encoder. The constructor
 * chooses the source, either a path or a file descriptor range. start must run before any buffer
 * can be decoded. On the first buffer request the decoder seeks to the player's current position.
 * While looping, the decoder is rewound whenever it reaches the end, so the decoded stream follows
 * the player.
 */
package app.media.manager;

import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaPlayer;

import app.media.manager.decoder.AudioDecoder;

import com.netease.transcoding.util.LogUtil;

import java.io.FileDescriptor;

public class MusicPlayer {

    public MediaPlayer player;
    public String path;
    public FileDescriptor fileDescriptor;
    public long offset;
    public long length;
    public boolean looping;
    public AudioDecoder decoder;

    /**
     * Stays false when the decoder cannot open the source; getDecodeBuffer then returns null while
     * playback continues.
     */
    public boolean decoderReady = false;
    public boolean playing;
    public boolean released;
    /**
     * Applied to both channels right after the player starts.
     */
    public float volume = 1.0f;
    /**
     * True until the first getDecodeBuffer call, which performs the one-time alignment seek.
     */
    public boolean seekPending = true;

    public MusicPlayer(String path, boolean looping) {
        this.path = path;
        this.looping = looping;
        this.volume = 1.0f;
    }

    public MusicPlayer(FileDescriptor fd, long offset, long length, boolean looping) {
        this.fileDescriptor = fd;
        this.offset = offset;
        this.length = length;
        this.looping = looping;
        this.volume = 1.0f;
    }

    public void setListener(Listener listener) {
    }

    public boolean start() {
        // Returns false without creating anything when neither source is set. When both are set,
        // the path wins.
        if (path == null && fileDescriptor == null) {
            return false;
        }
        player = new MediaPlayer();
        decoder = new AudioDecoder();
        try {
            if (path != null) {
                player.setDataSource(path);
                decoderReady = decoder.setDataSource(path);
            } else if (fileDescriptor != null) {
                player.setDataSource(fileDescriptor, offset, length);
                decoderReady = decoder.setDataSource(fileDescriptor, offset, length);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(looping);
            // Returning false from the error listener makes MediaPlayer also call its completion
            // listener.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // If the player is still playing, the error only rewinds it to the start;
                    // otherwise the player is rebuilt.
                    if (player != null && player.isPlaying()) {
                        player.seekTo(0);
                    } else {
                        // start makes a new player and decoder, so the failed ones are released.
                        mp.release();
                        decoder.release();
                        start();
                    }
                    return false;
                }
            });
            // prepare is synchronous, so start runs only once the source is ready. Any failure
            // here is printed and reported as false.
            player.prepare();
            player.start();
            player.setVolume(volume, volume);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * -1 means the player is absent or not playing, which also keeps the alignment seek from
     * running.
     */
    public int getCurrentPosition() {
        if (player != null && player.isPlaying()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public byte[] getDecodeBuffer() {
        try {
            if (decoder == null) {
                return null;
            }
            if (!decoderReady) {
                return null;
            }
            // On the first call, move the decoder to where the player already is
            if (seekPending) {
                seekPending = false;
                int current = getCurrentPosition();
                // Only positions past 200 ms trigger a seek. For example, 1500 ms becomes
                // 1,500,000 µs, and the extractor moves to the next sync sample at or after that
                // time.
                if (current > 200) {
                    LogUtil.instance().d("MusicPlayer", "getDecodeBuffer getCurrentPosition: " + getCurrentPosition() + " so seek to currentPosition");
                    if (decoder != null) {
                        long timeUs = current * 1000L;
                        MediaExtractor extractor = decoder.extractor;
                        if (extractor != null) {
                            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        }
                    }
                }
            }

            // A looping player never completes, so the decoder starts over by itself once it ended.
            if (looping && decoder.outputEos) {
                decoder.rewind();
            }
            // Each call decodes one more step. If no output is ready yet, the method returns null.
            decoder.decodeNext();
            if (!decoder.ready) {
                return null;
            }
            byte[] audio;
            // Two-channel sources use the stereo buffer; any other channel count uses the mono
            // buffer.
            if (decoder.getChannelCount() == 2) {
                audio = decoder.stereoBuffer;
            } else {
                audio = decoder.monoBuffer;
            }
            return audio;
        } catch (Exception e) {
            LogUtil.instance().e("MusicPlayer", "getDecodeBuffer failed: ", e);
            return null;
        }
    }

    public interface Listener {
    }
}
