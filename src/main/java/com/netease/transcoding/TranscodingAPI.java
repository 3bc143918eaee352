/*
 * Declares the public surface of a media toolkit: abstract operations for reading media metadata,
 * taking snapshots, running a combined transcode and reversing a video, plus the mutable parameter
 * holders those operations take. Each holder exposes public fields alongside setters, getters and
 * a toString that renders its values as text, so values can be set either way. TranscodePara
 * gathers a source, effect holders and an output holder into the single argument of VODProcess.
 * Callbacks are carried as SnapshotCallback or TranscodingNative.NativeCallBack references. A
 * shared TranscodingImpl is obtained through getInstance, and int result codes sit beside the
 * int-returning operations.
 */
package com.netease.transcoding;

import app.transcoding.impl.TranscodingImpl;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.vcloud.video.effect.VideoEffect;

import java.util.List;
import java.util.Locale;

public abstract class TranscodingAPI {

    /**
     * As a compile-time constant, this value is copied into client code when that code is
     * compiled, so clients built against an older value keep it until they are recompiled.
     */
    public static final String VERISON  = "v2.5.5";

    /**
     * Result codes are numbered consecutively from SUCCESS = 0 up to TRAN_PROCESS_ERROR = 11. The
     * SNAPSHOT_ prefix groups codes named for snapshot arguments and files, and TRAN_ groups those
     * for transcoding. A new code needs the next free number so the existing values keep their
     * meaning.
     */
    public static final int SUCCESS = 0;
    public static final int VERIFY_FAILED = 1;
    public static final int SNAPSHOT_PARA_NULL = 2;
    public static final int SNAPSHOT_FILE_NOT_EXIST = 3;
    public static final int SNAPSHOT_FILE_NOT_SUPPORT = 4;
    public static final int TRAN_PARA_NULL = 5;
    public static final int TRAN_OUT_FILE_CREATE_ERROR = 6;
    public static final int TRAN_PRE_IS_NOT_FINISH = 7;
    public static final int TRAN_SOURCE_FILE_PARSE_ERROR = 8;
    public static final int TRAN_SOURCE_NO_VIDEO_OR_AUDIO = 9;
    public static final int TRAN_MIX_FILE_PARSE_ERROR = 10;
    public static final int TRAN_PROCESS_ERROR = 11;

    /**
     * Holder idiom: the JVM initializes SingletonHolder only when getInstance first touches it, so
     * the TranscodingImpl is created lazily and once, with class-initialization locking covering
     * concurrent first calls.
     */
    private static class SingletonHolder {
        public static TranscodingImpl instance = new TranscodingImpl();
    }

    /**
     * Every call returns the same TranscodingImpl object for the life of the class loader.
     */
    public static TranscodingImpl getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * This is an instance method, so it needs an object even though it only returns the constant.
     */
    public String getVerison() {
        return VERISON;
    }

    abstract public boolean init(Context applicationContext, String appKey);

    abstract public void unInit();

    /**
     * 获取媒体文件的属性信息
     */
    abstract public MediaMetadata.MetaData getMediaInfo(String videoPath);


    /**
     * Argument object for snapShot. Fields may be set directly or through the setters, which only
     * assign and do not validate, so zero, negative or null values pass through unchanged.
     */
    public static class SnapshotPara {
        public String filePath;     // 媒体文件路径
        public int start;                    // 起始时间：毫秒
        public int interval;                 // 截取时间间隔：毫秒
        public int duration;                 // 截取时长：毫秒
        public int outWidth;                 // 输出宽度
        public int outHeight;                // 输出高度
        public boolean sdk_record;               //是否transcoding provide record
        public SnapshotCallback callBack;    // 回调函数

        /**
         * 媒体文件路径
         */
        public void setFilePath(String file) {
            this.filePath = file;
        }

        /**
         * 起始时间：毫秒
         */
        public void setStart(int start) {
            this.start = start;
        }

        /**
         * 截取时间间隔：毫秒
         */
        public void setInterval(int interval) {
            this.interval = interval;
        }

        /**
         * 截取时长：毫秒
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * 输出宽度
         */
        public void setOutWidth(int outWidth) {
            this.outWidth = outWidth;
        }

        /**
         * 输出高度
         */
        public void setOutHeight(int outHeight) {
            this.outHeight = outHeight;
        }

        public void setSdk_record(boolean sdk_record) {
            this.sdk_record = sdk_record;
        }

        /**
         * 回调函数
         */
        public void setCallBack(SnapshotCallback snapshotCallback) {
            this.callBack = snapshotCallback;
        }

        /**
         * This boolean getter uses the is- prefix and keeps the field's underscore name.
         */
        public boolean isSdk_record() {
            return sdk_record;
        }

        /**
         * The getter name differs from the field: getFile returns filePath.
         */
        public String getFile() {
            return filePath;
        }

        public int getStart() {
            return start;
        }

        public int getInterval() {
            return interval;
        }

        public int getDuration() {
            return duration;
        }

        public int getOutWidth() {
            return outWidth;
        }

        public int getOutHeight() {
            return outHeight;
        }

        public SnapshotCallback getCallBack() {
            return callBack;
        }

        /**
         * Implemented by the caller and stored in callBack; nothing in this class invokes it, and
         * it is only held for whatever consumes the SnapshotPara.
         */
        public interface SnapshotCallback {
            /**
             * @param bitmap     输出图片
             * @param index      当前截取图片index
             * @param totalCount 总共需要截取图片的个数
             */
            void result(Bitmap bitmap, int index, int totalCount);
        }

        /**
         * Produces one line of text. callBack prints through its own toString, which for a lambda
         * or anonymous class is the default class-name-and-hash form. Some labels have no leading
         * space, for example "interval = 500,duration = 2000".
         */
        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "SnapshotPara" +
                            " filePath = %s," +
                            " start = %d," +
                            " interval = %d," +
                            "duration = %d," +
                            "outWidth = %d," +
                            "outHeight = %d," +
                            "sdk_record = %b," +
                            "callBack =%s",
                    filePath,
                    start,
                    interval,
                    duration,
                    outWidth,
                    outHeight,
                    sdk_record,
                    callBack);
        }
    }

    /**
     * 截屏
     */
    abstract public int snapShot(SnapshotPara snapshotPara);

    /**
     * Holds the input paths and the settings applied across them. Unset ints stay 0, speedRates
     * stays null, and audioVolume starts at 1.0, the original volume per its field comment.
     */
    public static class TranSource {
        public String[]  filePaths;
        public float[]   speedRates               = null;           // 加速减速倍率
        public float     audioVolume              = 1.0f;           // 音量 1为原始音量
        public int       videoFadeDuration;                         // 单个视频文件的熔断时长
        public int       mergeWidth;                                // 拼接好的视频的宽度
        public int       mergeHeight;                               // 拼接好的视频的高度

        /**
         * 输入视频文件路径
         */
        public void setFilePaths(String[] filePaths) {
            // Stores the caller's array itself, not a copy, so changing its elements afterwards
            // changes this source.
            this.filePaths = filePaths;
        }

        /**
         * 加速减速倍率
         */
        public void setChangeSpeedRates(float[] speedRates) {
            // The method names differ from the field: setChangeSpeedRates and getChangeSpeedRates
            // write and read speedRates. The array is kept by reference, like filePaths.
            this.speedRates = speedRates;
        }

        /**
         * 拼接好的视频的宽度
         */
        public void setMergeWidth(int mergeWidth) {
            this.mergeWidth = mergeWidth;
        }

        /**
         * 拼接好的视频的高度
         */
        public void setMergeHeight(int mergeHeight) {
            this.mergeHeight = mergeHeight;
        }

        /**
         * 视频拼接熔断特效时长
         */
        public void setVideoFadeDuration(int fadeDuration) {
            this.videoFadeDuration = fadeDuration;
        }

        /**
         * 音量
         */
        public void setAudioVolume(float audioVolume) {
            this.audioVolume = audioVolume;
        }

        /**
         * Returns the stored array itself, so callers that modify it change this source.
         */
        public String[] getFilePaths() {
            return filePaths;
        }

        public float[] getChangeSpeedRates() {
            return speedRates;
        }

        public int getMergeWidth() {
            return mergeWidth;
        }

        public int getMergeHeight() {
            return mergeHeight;
        }

        public float getAudioVolume() {
            return audioVolume;
        }

        public int getVideoFadeDuration() {
            return videoFadeDuration;
        }

        @Override
        public String toString() {
            // Joins the paths with a trailing comma: {"a.mp4", "b.mp4"} gives "a.mp4,b.mp4,". A
            // null or empty array gives an empty string.
            String strFilePaths = "";
            if(filePaths != null && filePaths.length > 0) {
                for (String filePath : filePaths) {
                    strFilePaths += filePath+",";
                }
            }
            String strChangeSpeedRates = "";
            // Rates are joined the same way: {1.0f, 2.0f} gives "1.0,2.0,". This uses Float's
            // default text, not the locale format used below.
            if(speedRates != null && speedRates.length > 0) {
                for (float speedRate: speedRates) {
                    strChangeSpeedRates += speedRate+",";
                }
            }
            // Volume uses %.2f under the default locale, so 1.0 prints as "1.00", or as "1,00"
            // where the locale uses a decimal comma.
            return String.format(Locale.getDefault(), "filePaths = %s " +
                            "speedRate = %s, " +
                            "mergeWidth = %d, " +
                            "mergeHeight = %d," +
                            "videoFadeDuration = %d," +
                            "audioVolume = %.2f",
                    strFilePaths,
                    strChangeSpeedRates,
                    mergeWidth,
                    mergeHeight,
                    videoFadeDuration,
                    audioVolume);
        }
    }

    /**
     * Static image watermark: a bitmap, a crop rectangle, its position in the output and the time
     * window in which it shows.
     */
    public static class TranWaterMark {
        /**
         * The Bitmap reference is held as given; this class does not copy or recycle it.
         */
        public Bitmap        bitmap;              // 要显示的bitmap
        /**
         * Has no setter or getter and is left out of toString; it can only be set through the
         * public field.
         */
        public byte[]        bitmapBuffer;
        public VideoEffect.Rect rect;                // 切割水印
        public int         x;                   // 输出视频的位置
        public int         y;
        public int         start;               // 起始时间
        public int         duration;            // 水印显示时长

        /**
         * 设置水印bitmap
         */
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * 设置切割水印
         */
        public void setRect(VideoEffect.Rect rect) {
            this.rect = rect;
        }

        /**
         * 输出视频的位置
         */
        public void setX(int x) {
            this.x = x;
        }

        /**
         * 输出视频的位置
         */
        public void setY(int y) {
            this.y = y;
        }

        /**
         * 起始时间
         */
        public void setStart(int start) {
            this.start = start;
        }

        /**
         * 水印显示时长
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public VideoEffect.Rect getRect() {
            return rect;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getStart() {
            return start;
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            // bitmap and rect print through their own toString, and null fields print as "null".
            return String.format(Locale.getDefault(), "bitmap = %s, " +
                            "rect = %s, " +
                            "x = %d," +
                            "y = %d," +
                            "start = %d," +
                            "duration = %d",
                    bitmap,
                    rect,
                    x,
                    y,
                    start,
                    duration);
        }
    }


    /**
     * Animated watermark: a sequence of bitmaps played at fps, placed and timed with the same
     * kinds of fields as TranWaterMark.
     */
    public static class TranDynamicWater {

        /**
         * 水印bitmap
         */
        public Bitmap[]          bitmapArray;

        /**
         * A list of byte arrays with no setter, getter or toString entry; it is reachable only as
         * a public field.
         */
        public List<byte[]> bufferArray;

        /**
         * 切割水印
         */
        public VideoEffect.Rect rect;

        /**
         * 输出视频的位置
         */
        public int         x;
        public int         y;

        /**
         * 播放fps
         */
        public int         fps;

        public int         start;               // 起始时间
        public int         duration;            // 水印显示时长

        /**
         * 设置水印bitmap
         */
        public void setBitmapArray(Bitmap[] bitmapArray) {
            // Keeps the caller's array by reference.
            this.bitmapArray = bitmapArray;
        }

        /**
         * 设置切割水印
         */
        public void setRect(VideoEffect.Rect rect) {
            this.rect = rect;
        }

        /**
         * 输出视频的位置
         */
        public void setX(int x) {
            this.x = x;
        }

        /**
         * 输出视频的位置
         */
        public void setY(int y) {
            this.y = y;
        }

        /**
         * 播放fps
         */
        public void setFps(int fps) {
            this.fps = fps;
        }

        /**
         * 起始时间
         */
        public void setStart(int start) {
            this.start = start;
        }

        /**
         * 水印显示时长
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * Returns the same array that was set, not a copy.
         */
        public Bitmap[] getBitmapArray() {
            return bitmapArray;
        }

        public VideoEffect.Rect getRect() {
            return rect;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getFps() {
            return fps;
        }

        public int getStart() {
            return start;
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            // Lists rect, position, fps and timing only. The bitmaps and buffers are not printed,
            // so a log line does not dump image data.
            return String.format(Locale.getDefault(), "rect = %s, " +
                            "x = %d," +
                            "y = %d," +
                            "fps = %d," +
                            "start = %d," +
                            "duration = %d",
                    rect,
                    x,
                    y,
                    fps,
                    start,
                    duration);
        }
    }

    /**
     * A single speed factor that starts at 1.0f; TranSource separately carries a speedRates array.
     */
    public static class TranSpeedRate {
        public float changeSpeedRate = 1.0f;

        /**
         * Any float is accepted, including 0 or negative values; nothing here checks the range.
         */
        public void setSpeedRate(float speedRate) {
            this.changeSpeedRate = speedRate;
        }

        public float getSpeedRate() {
            return changeSpeedRate;
        }

        @Override
        public String toString() {
            // Prints two decimals and a trailing comma: 1.5f gives "changeSpeedRate = 1.50,", and
            // the locale may replace the decimal point.
            return String.format(Locale.getDefault(), "changeSpeedRate = %.02f," ,
                    changeSpeedRate);
        }
    }

    /**
     * A rectangle given as x, y, width and height, all 0 until set; no bounds checks are made
     * here.
     */
    public static class TranCrop {
        public int x;
        public int y;
        public int width;
        public int height;

        /**
         * 输出视频的位置
         */
        public void setX(int x) {
            this.x = x;
        }

        /**
         * 输出视频的位置
         */
        public void setY(int y) {
            this.y = y;
        }

        /**
         * 输出视频的宽
         */
        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * 输出视频的高
         */
        public void setHeight(int height) {
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            // An unset crop prints "x = 0,y = 0,width = 0,height = 0".
            return String.format(Locale.getDefault(), "x = %d," +
                            "y = %d," +
                            "width = %d," +
                            "height = %d",
                    x,
                    y,
                    width,
                    height);
        }
    }

    /**
     * Only ratio has a setter, getter and toString entry. Width and height are public fields that
     * must be set directly and start at 0.
     */
    public static class TranScale {
        public float ratio;
        public int width;
        public int height;

        /**
         * 缩放比例
         */
        public void setRatio(float ratio) {
            // Stores the ratio as given; width and height are left untouched.
            this.ratio = ratio;
        }

        public float getRatio() {
            return this.ratio;
        }

        @Override
        public String toString() {
            // Only ratio is printed: 0.5f gives "ratio = 0.50".
            return String.format(Locale.getDefault(), "ratio = %.02f",
                    ratio);
        }
    }

    /**
     * A time window holding start and duration as plain ints; no unit conversion or range check
     * happens here.
     */
    public static class TranTimeCut {
        public int start;
        public int duration;

        /**
         * 视频的起始位置
         */
        public void setStart(int start) {
            this.start = start;
        }

        /**
         * 视频保留时长
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getStart() {
            return start;
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            // For start 1000 and duration 5000 this gives "start = 1000,duration = 5000".
            return String.format(Locale.getDefault(), "start = %d," +
                            "duration = %d",
                    start,
                    duration);
        }
    }


    /**
     * Settings for a second audio file mixed into the output. mixVolume and fadeDuration default
     * to 0, unlike TranSource.audioVolume, which starts at 1.0.
     */
    public static class TranMixAudio {

        public String        filePath;            // 混音文件路径
        public float         mixVolume;            // 混音文件音量
        public int           fadeDuration;         // 音频淡入淡出时长

        public void setFilePath(String file) {
            this.filePath = file;
        }

        public void setMixVolume(float volume) {
            this.mixVolume = volume;
        }

        public void setFadeDuration(int duration) {
            this.fadeDuration = duration;
        }

        public String getFilePath() {
            return filePath;
        }

        public float getMixVolume() {
            return mixVolume;
        }

        public int getFadeDuration() {
            return fadeDuration;
        }

        @Override
        public String toString() {
            // Volume uses %.2f under the default locale, and a null filePath prints as "null".
            return String.format(Locale.getDefault(), "filePath = %s," +
                            "mixVolume = %.2f," +
                            "fadeDuration = %d",
                    filePath,
                    mixVolume,
                    fadeDuration);
        }
    }

    /**
     * Colour adjustment values. Each field starts at its DEFAULT constant, so a new filter holds
     * brightness 0, contrast 1, saturation 1, sharpenness 0 and hue 0. The setters store any float
     * with no clamping.
     */
    public static class TranFilter {
        /**
         * These constants are public, so callers can reset a field:
         * setContrast(TranFilter.CONTRAST_DEFAULT) restores 1.0.
         */
        public static final float BRIGHTNESS_DEFAULT = 0.0f;
        public static final float CONTRAST_DEFAULT = 1.0f;
        public static final float SATURATION_DEFAULT = 1.0f;
        public static final float HUE_DEFAULT = 0.0f;
        public static final float SHARPEN_DEFAULT = 0.0f;

        public float brightness = BRIGHTNESS_DEFAULT;
        public float contrast = CONTRAST_DEFAULT;
        public float saturation = SATURATION_DEFAULT;
        public float sharpenness = SHARPEN_DEFAULT;
        public float hue = HUE_DEFAULT;

        /**
         * 设置亮度
         */
        public void setBrightness(float brightness) {
            this.brightness = brightness;
        }

        /**
         * 设置对比度
         */
        public void setContrast(float contrast) {
            this.contrast = contrast;
        }

        /**
         * 设置饱和度
         */
        public void setSaturation(float saturation) {
            this.saturation = saturation;
        }

        /**
         * 设置锐度
         */
        public void setSharpenness(float sharpenness) {
            this.sharpenness = sharpenness;
        }

        /**
         * 设置色度
         */
        public void setHue(float hue) {
            this.hue = hue;
        }

        public float getBrightness() {
            return brightness;
        }

        public float getContrast() {
            return contrast;
        }

        public float getSaturation() {
            return saturation;
        }

        public float getSharpenness() {
            return sharpenness;
        }

        public float getHue() {
            return hue;
        }

        @Override
        public String toString() {
            // Prints two decimals per value under the default locale; a default filter starts with
            // "brightness = 0.00,contrast = 1.00,".
            return String.format(Locale.getDefault(), "brightness = %.2f," +
                            "contrast = %.2f," +
                            "saturation = %.2f," +
                            "sharpenness = %.2f," +
                            "hue = %.2f",
                    brightness,
                    contrast,
                    saturation,
                    sharpenness,
                    hue);
        }
    }

    /**
     * The output path and the NativeCallBack handed along with it.
     */
    public static class TranOut {
        public String                 filePath;
        /**
         * The NativeCallBack type is declared in TranscodingNative; TranOut only stores the
         * reference.
         */
        public TranscodingNative.NativeCallBack callBack;

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setCallBack(TranscodingNative.NativeCallBack callBack) {
            this.callBack = callBack;
        }

        public String getFilePath() {
            return filePath;
        }

        public TranscodingNative.NativeCallBack  getCallBack() {
            return callBack;
        }

        @Override
        public String toString() {
            // callBack prints through its own toString, which is often the default class name and
            // hash.
            return String.format(Locale.getDefault(), "filePath = %s,callBack = %s", filePath, callBack);
        }
    }
    /**
     * The single argument for VODProcess, bundling every sub-setting. Members stay null until set,
     * and toString prints "null" for the unset ones.
     */
    public static class TranscodePara {
        public TranSource          source;          // 源文件
        public TranWaterMark[]     waterMarks;      // 多重水印
        public TranDynamicWater    dynamicWater;    // 动态水印
        public TranSpeedRate       changeSpeed;     // 变速
        public TranCrop              crop;            // 裁剪
        public TranScale           scale;           // 缩放
        public TranTimeCut         timeCut;        // 视频裁剪
        public TranMixAudio        mixAudio;       // 混音
        public TranFilter          filter;          // 视频滤镜
        public TranOut             out;             // 输出

        public void setSource(TranSource source) {
            this.source = source;
        }

        public void setWaterMarks(TranWaterMark[] waterMarks) {
            this.waterMarks = waterMarks;
        }

        public void setDynamicWater(TranDynamicWater dynamicWater) {
            this.dynamicWater = dynamicWater;
        }

        public void setChangeSpeed(TranSpeedRate changeSpeed) {
            this.changeSpeed = changeSpeed;
        }

        public void setCrop(TranCrop crop) {
            this.crop = crop;
        }

        public void setScale(TranScale scale) {
            this.scale = scale;
        }

        public void setTimeCut(TranTimeCut timeCut) {
            this.timeCut = timeCut;
        }

        public void setMixAudio(TranMixAudio mixAudio) {
            this.mixAudio = mixAudio;
        }

        public void setFilter(TranFilter filter) {
            this.filter = filter;
        }

        public void setOut(TranOut out) {
            this.out = out;
        }

        /**
         * The getters return stored references, so edits made through a returned holder also
         * change this TranscodePara.
         */
        public TranSource getSource() {
            return source;
        }

        public TranWaterMark[] getWaterMarks() {
            return waterMarks;
        }

        public TranDynamicWater getDynamicWater() {
            return dynamicWater;
        }

        public TranCrop getCrop() {
            return crop;
        }

        public TranSpeedRate getChangeSpeed() {
            return changeSpeed;
        }

        public TranScale getScale() {
            return scale;
        }


        public TranTimeCut getTimeCut() {
            return timeCut;
        }

        public TranMixAudio getMixAudio() {
            return mixAudio;
        }

        public TranFilter getFilter() {
            return filter;
        }

        public TranOut getOut() {
            return out;
        }

        @Override
        public String toString() {
            // Joins each watermark's toString with a trailing comma. A null or empty array yields
            // an empty string, and a null element prints as "null".
            String strWaterMark = "";

            if(waterMarks != null && waterMarks.length > 0) {
                for (TranWaterMark transWaterMark : waterMarks) {
                    strWaterMark += transWaterMark + ",";
                }
            }

            // Each part after the header goes on its own line. Nested holders print through their
            // own toString, so their formats carry through unchanged.
            return String.format(Locale.getDefault(), "TranscodePara \n" +
                            " TranSource : %s \n TranWaterMark : %s \n TranDynamicWater : %s " +
                            "\n TranSpeedRate :%s \n TranCrop : %s \n TranScale : %s" +
                            " \n TranTimeCut : %s \n TranMixAudio : %s" +
                            " \n TranFilter : %s \n TranOut : %s",
                    source,
                    strWaterMark,
                    dynamicWater,
                    changeSpeed,
                    crop,
                    scale,
                    timeCut,
                    mixAudio,
                    filter,
                    out);
        }
    }

    /**
     * 开始转码，复合所有的任务
     */
    abstract public int VODProcess(TranscodePara transcodePara);

    /**
     * 停止转码
     */
    abstract public void stopVODProcess();

    /**
     * Arguments for videoReverse: input and output paths plus the NativeCallBack, held as public
     * fields.
     */
    public static class VideoReversePara {
        public String fileInPath;                             // 输入文件路径
        public String fileOutPath;                            // 输出文件路径
        public TranscodingNative.NativeCallBack callBack;      // 回调函数

        /**
         * The setters assign with no check, so a null path or callback is stored as is.
         */
        public void setFileInPath(String fileInPath) {
            this.fileInPath = fileInPath;
        }

        public void setFileOutPath(String fileOutPath) {
            this.fileOutPath = fileOutPath;
        }

        public void setCallBack(TranscodingNative.NativeCallBack nativeCallBack) {
            this.callBack = nativeCallBack;
        }

        public String getFileInPath() {
            return this.fileInPath;
        }

        public String getFileOutPath() {
            return this.fileOutPath;
        }

        public TranscodingNative.NativeCallBack getCallBack() {
            return this.callBack;
        }

        @Override
        public String toString() {
            // Produces multi-line text like TranscodePara's, and the callback prints through its
            // own toString.
            return String.format(Locale.getDefault(), "VideoReversePara \n fileInPath: %s \n " +
                                    "fileOutPath: %s \n callBack: %s ",
                    fileInPath, fileOutPath, callBack);
        }

    }

    /**
     * 视频倒序回播
     */
    abstract public int videoReverse(VideoReversePara videoReversePara);

}
