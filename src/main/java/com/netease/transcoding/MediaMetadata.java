/*
 * Reads a local media file's container metadata through Android's MediaMetadataRetriever and
 * copies it into MetaData, a plain holder of public fields. getMediaInfo opens the file and parses
 * each string value it gets into the matching field. Fields whose key is absent keep their Java
 * defaults (0, false or null). The retriever is released in a finally block before the method
 * returns.
 */
package com.netease.transcoding;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.netease.transcoding.util.LogUtil;

import java.util.Locale;

@SuppressWarnings("unused")
public class MediaMetadata {

    /**
     * Tag passed to LogUtil for both error messages below; it is a public, non-final field, so
     * callers may change it.
     */
    public String logTag = "MediaMetadata";

    /**
     * 获取视频信息
     * note：该方法为耗时方法，卡顿时可放在子线程中执行
     *
     * @param videoPath 视频文件路径，不能为null
     * @return MediaMetaData对象，传入参数为null或打开文件失败时返回null
     */
    public MetaData getMediaInfo(String videoPath) {
        // Stays null only when setDataSource throws. A later failure, such as a non-numeric width
        // making parseInt throw, is caught below, and the method then returns the partly filled
        // object.
        MetaData metaData = null;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(videoPath);
            metaData = new MetaData();
            metaData.mimeType = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // The retriever reports presence flags as the string "yes"; any other value, or null,
            // leaves the flag false.
            if ("yes".equals(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                metaData.hasVideo = true;
            }
            if ("yes".equals(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                metaData.hasAudio = true;
            }
            String strWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (!TextUtils.isEmpty(strWidth)) {
                metaData.width = Integer.parseInt(strWidth);
            }
            String strHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(strHeight)) {
                metaData.height = Integer.parseInt(strHeight);
            }
            String strRotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (!TextUtils.isEmpty(strRotation)) {
                metaData.rotation = Integer.parseInt(strRotation);
            }
            // The frame rate is read only on API 23 and above, so on older devices fps stays 0. A
            // value such as "29.97" becomes Math.round(29.97f) = 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String strFps = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                if (!TextUtils.isEmpty(strFps)) {
                    metaData.fps = Math.round(Float.valueOf(strFps));
                }
            }
            String strDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(strDuration)) {
                // Both fields receive the same duration in milliseconds; they are separate ints,
                // so a later write to one leaves the other unchanged.
                metaData.originDuration = metaData.duration = Integer.parseInt(strDuration);
            }
            String strBitRate = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (!TextUtils.isEmpty(strBitRate)) {
                metaData.bitrate = Integer.parseInt(strBitRate);
            }
            metaData.date = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        } catch (Exception e) {
            LogUtil.instance().e(logTag, "getMediaInfo failed ", e);
        } finally {
            // Release has its own try, so a failure there is logged and does not replace the
            // result already built.
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                LogUtil.instance().e(logTag, "getMediaInfo release metadataRetriever failed ", e);
            }
        }
        return metaData;
    }

    /**
     * 视频信息类
     */
    public static class MetaData {
        public String mimeType;
        public boolean hasAudio;
        public boolean hasVideo;
        public int width;
        public int height;
        public int rotation;
        public int fps;
        public int duration;
        public int originDuration;
        public int bitrate;
        public String date;

        @Override
        public String toString() {
            // Number formatting follows Locale.getDefault(); originDuration is not included in the
            // string.
            return String.format(Locale.getDefault(), "mimetype = %s," +
                            "hasVideo = %b," +
                            "hasAudio = %b," +
                            "width = %d," +
                            "height = %d," +
                            "rotation = %d," +
                            "fps = %d," +
                            "duration = %d," +
                            "bitrate = %d," +
                            "date = %s",
                    mimeType,
                    hasVideo,
                    hasAudio,
                    width,
                    height,
                    rotation,
                    fps,
                    duration,
                    bitrate,
                    date);
        }
    }
}
