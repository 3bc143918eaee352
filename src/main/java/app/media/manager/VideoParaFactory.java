/*
 * Builds a VideoPara for a quality level. Each known level sets fps from defaultFps, then a fixed
 * size, then a bitrate estimated from those three; for MEDIUM and HIGH, cropScreen picks a 16:9
 * size instead of 4:3.
 */
package app.media.manager;

import android.os.Build;

import com.netease.transcoding.record.MediaRecord.VideoPara;
import com.netease.transcoding.record.MediaRecord.VideoQuality;

/**
 * Maps a quality to size, fps and bitrate. An unknown quality returns a VideoPara with
 * nothing set.
 */
public class VideoParaFactory {
    /**
     * Static and shared across calls, so once lowered for one device model it stays lowered for
     * the whole process.
     */
    public static int defaultFps = 30;

    public static VideoPara createVideoPara(VideoQuality videoQuality, boolean cropScreen) {
        // On the matching device model fps drops to 20, which still passes the fps range check in
        // MediaRecordImpl.
        if (Build.MODEL.equals("Redmi Note 4X")) defaultFps = 20;
        VideoPara videoPara = new VideoPara();
        switch (videoQuality) {
            case MEDIUM: {
                videoPara.setFps(defaultFps);

                if (cropScreen){
                    videoPara.setWidth(480);
                    videoPara.setHeight(270);
                    videoPara.setBitrate(estimateBitrate(videoPara));
                } else {
                    videoPara.setWidth(480);
                    videoPara.setHeight(360);
                    videoPara.setBitrate(estimateBitrate(videoPara));
                }
            }
            break;
            case HIGH: {
                videoPara.setFps(defaultFps);
                if (cropScreen){
                    videoPara.setWidth(640);
                    videoPara.setHeight(360);
                    videoPara.setBitrate(estimateBitrate(videoPara));
                } else {
                    videoPara.setWidth(640);
                    videoPara.setHeight(480);
                    videoPara.setBitrate(estimateBitrate(videoPara));
                }
            }
            break;
            case SUPER: {
                videoPara.setFps(defaultFps);
                videoPara.setWidth(960);
                videoPara.setHeight(540);
                videoPara.setBitrate(estimateBitrate(videoPara));
            }
            break;
            case SUPER_HIGH: {
                videoPara.setFps(defaultFps);
                videoPara.setWidth(1280);
                videoPara.setHeight(720);
                videoPara.setBitrate(estimateBitrate(videoPara));
            }
            break;
            default:
                break;
        }
        return videoPara;
    }

    public static int estimateBitrate(VideoPara videoPara) {
        // 每个像素按 15/100 估算
        int bps = videoPara.getWidth() * videoPara.getHeight() * videoPara.getFps() * 15 / 100;
        return bps;
    }
}
