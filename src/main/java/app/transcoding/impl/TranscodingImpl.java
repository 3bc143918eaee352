/*
 * Implements the transcoding API on Android: setup and app key verification, media probing, frame
 * snapshots, a short-video transcode run by a native ffmpeg-style call, and video reversal. The
 * snapshot, transcode, stop and reverse calls each first check VerifyManager's verified flag,
 * which only init sets up, so init must run first. VODProcess turns the request objects into the
 * many StringBuilder fields, which hold command tokens and one filter graph string, and passes
 * them all to TranscodingNative.FfmpegShortVideoProcess together with an optional
 * lsVideoMediaCodec for colour and watermark effects. isProcessing and outputPath are shared by
 * VODProcess, stopVODProcess and uninitTranscoding. videoReverse decodes with MediaCodec into GL
 * textures and re-encodes them through EncodeAndMuxer.
 */
package app.transcoding.impl;

import app.transcoding.impl.render.FrameInfoReader;
import app.transcode.DecodeSurface;
import app.transcode.EncodeAndMuxer;
import app.transcode.ExtractorAndDecode;
import app.image.ImageUtils;
import app.verify.VerifyManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.netease.transcoding.MediaMetadata;
import com.netease.transcoding.TranscodingAPI;
import com.netease.transcoding.TranscodingNative;
import com.netease.transcoding.lsVideoMediaCodec;
import com.netease.transcoding.util.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * One instance runs at most one transcode and one reverse at a time: isProcessing and isReversing
 * make an overlapping call return TRAN_PRE_IS_NOT_FINISH instead of waiting for the running one.
 */
public class TranscodingImpl extends TranscodingAPI {


    /**
     * Every argument builder is emptied and refilled at the start of each VODProcess call, so its
     * content reflects only the latest request. The fixed tokens such as -i, -map or [v] are
     * rewritten each time as well, so an outside edit to these public fields does not carry over
     * into the next run.
     */
    public StringBuilder inputArgs=new StringBuilder();
    public StringBuilder formatArgs=new StringBuilder();
    public StringBuilder overwriteArgs=new StringBuilder();
    public StringBuilder seekArgs=new StringBuilder(); //seek
    public StringBuilder seekTimeArgs=new StringBuilder(); //seek time
    public StringBuilder durationArgs=new StringBuilder(); //set duration
    public StringBuilder durationValueArgs=new StringBuilder(); //duration value
    public StringBuilder videoCodecArgs = new StringBuilder();
    public StringBuilder encoderArgs = new StringBuilder();
    public StringBuilder pixelFormatArgs = new StringBuilder();
    public StringBuilder pixelFormatValue = new StringBuilder();
    public StringBuilder scaleFilter=new StringBuilder();
    public StringBuilder cropFilter=new StringBuilder();
    public StringBuilder padFilter=new StringBuilder();
    public StringBuilder bitrateArgs = new StringBuilder();
    public StringBuilder bitrateValue = new StringBuilder();
    public StringBuilder mapArgs=new StringBuilder();
    public StringBuilder filterComplexArg=new StringBuilder();
    public StringBuilder aloopLabel=new StringBuilder();
    public StringBuilder audioOutLabel=new StringBuilder();
    public StringBuilder videoFilterChain=new StringBuilder();
    public StringBuilder audioFadeChain=new StringBuilder();
    public StringBuilder audioSpeedChain=new StringBuilder();
    public StringBuilder videoOutLabel=new StringBuilder();
    public StringBuilder audioInLabel=new StringBuilder();
    public StringBuilder audioMixOutLabel=new StringBuilder();
    public StringBuilder videoConcatChain=new StringBuilder();
    public StringBuilder audioConcatChain=new StringBuilder();
    public StringBuilder overlayArg=new StringBuilder();
    public StringBuilder cropArg=new StringBuilder();
    public StringBuilder setptsArg=new StringBuilder();
    public StringBuilder atempoArg=new StringBuilder();
    /**
     * videoFilterGraph and audioFilterGraph are built separately and then joined into filterGraph,
     * which is passed to the native call next to filterComplexArg. The audio part always begins
     * with ';' so that it can follow the video part directly.
     */
    public StringBuilder videoFilterGraph=new StringBuilder();
    public StringBuilder audioFilterGraph=new StringBuilder();
    public StringBuilder filterGraph=new StringBuilder();

    public Context context;
    /**
     * Created in VODProcess only when colour adjustment or a watermark needs it, and released and
     * nulled by uninitTranscoding at the end of every run. Whether it is non-null is passed to the
     * native call as a flag, and the object itself is passed with it.
     */
    public lsVideoMediaCodec  mediaCodec;
    /**
     * Number of video filter steps the graph will hold, counted before any step is written. Each
     * writer compares its running offset with videoStepCount - 1, so only the final step emits the
     * bare [v] label that -map selects, and earlier steps emit numbered labels such as [v0].
     * audioStepCount plays the same role for [aout].
     */
    public int videoStepCount;
    public int audioStepCount;
    /**
     * Output path of the running transcode. stopVODProcess deletes the file found here, and
     * uninitTranscoding clears it, so a finished file is not deleted by a later stop.
     */
    public String outputPath;
    /**
     * volatile so that stopVODProcess, when it is called from another thread, reads the value
     * VODProcess last wrote.
     */
    public volatile boolean isProcessing=false;
    /**
     * Busy flag for videoReverse only. It is separate from isProcessing, so a reverse and a
     * transcode do not block each other.
     */
    public boolean isReversing=false;

    /**
     * Sets up the log file and VerifyManager before anything else, then keeps the context that the
     * effect setup in VODProcess needs. The return value is the verification result for appKey,
     * and the verified flag left behind is what the other operations test.
     */
    @Override
    public boolean init(Context context, String appKey) {
        LogUtil.instance().initLogFile(context, LogUtil.LogLevel.INFO);
        LogUtil.instance().i("TranscodingImpl","---------------   init   ------------------ ");
        VerifyManager.Holder.INSTANCE.init(context);
        this.context=context;
        return VerifyManager.Holder.INSTANCE.verify(appKey);
    }


    /**
     * A new MediaMetadata is made for each call. VODProcess treats a null result from the same
     * call as a parse error.
     */
    @Override
    public MediaMetadata.MetaData getMediaInfo(String filepath) {
        MediaMetadata mediaMetadata = new MediaMetadata();
        return mediaMetadata.getMediaInfo(filepath);
    }

    /**
     * Grabs frames every interval milliseconds from start up to duration and hands each one to the
     * callback synchronously, in time order, as bitmap, index and total. The times in SnapshotPara
     * are milliseconds and are turned into microseconds for getFrameAtTime. Returns SUCCESS once
     * the loop completes, and SNAPSHOT_FILE_NOT_SUPPORT for a missing video track, a zero size or
     * any exception.
     */
    @Override
    public int snapShot(SnapshotPara para) {
        LogUtil.instance().i("TranscodingImpl","---------------   snapShot   ------------------ ");
        if (!VerifyManager.Holder.INSTANCE.verified) {
            LogUtil.instance().e("TranscodingImpl","snapShot but not verify : ");
            return VERIFY_FAILED;
        }
        if (para == null || para.getFile() == null) {
            return SNAPSHOT_PARA_NULL;
        }
        File file = new File(para.getFile());
        if (!file.exists()) {
            return SNAPSHOT_FILE_NOT_EXIST;
        }
        LogUtil.instance().i("TranscodingImpl",para.toString());

        String filePath = para.getFile();
        int start = para.getStart();
        int interval = para.getInterval();
        int duration = para.getDuration();
        int outWidth = para.getOutWidth();
        int outHeight = para.getOutHeight();
        boolean sdkRecord = para.isSdk_record();
        SnapshotPara.SnapshotCallback callBack = para.getCallBack();

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        boolean shootSuccess = false;
        try {
            LogUtil.instance().i("Snapshot","snapshoot start ");
            LogUtil.instance().i("Snapshot",String.format(Locale.getDefault(),"start = %d,interval = %d,duration = %d,outWidth = %d,outHeight = %d,filePath = %s",start,interval,duration,outWidth,outHeight, filePath));
            long startTime = System.currentTimeMillis();
            metadataRetriever.setDataSource(filePath);
            String hasVideo = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // METADATA_KEY_HAS_VIDEO gives the string "yes" when a video track exists; any other
            // value, null included, ends the call here.
            if (!"yes".equals(hasVideo)) {
                LogUtil.instance().e("Snapshot","snapshoot file has no video");
                return SNAPSHOT_FILE_NOT_SUPPORT;
            }
            int videoWidth = 0;
            String widthString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Missing width or height metadata leaves the value at 0, which the check below turns
            // into SNAPSHOT_FILE_NOT_SUPPORT. A non-numeric value makes parseInt throw into the
            // catch, which gives the same code.
            if (!TextUtils.isEmpty(widthString)) {
                videoWidth = Integer.parseInt(widthString);
            }
            int videoHeight = 0;
            String heightString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(heightString)) {
                videoHeight = Integer.parseInt(heightString);
            }
            if (videoWidth == 0 || videoHeight == 0) {
                LogUtil.instance().e("Snapshot","snapshoot file videoWidth == 0 || videoHeight == 0");
                return SNAPSHOT_FILE_NOT_SUPPORT;
            }

            // A target larger than the source turns resizing off entirely, with 0 meaning keep
            // each frame's own size, instead of upscaling. Example: a 640x360 video with outWidth
            // 1280 yields full-size frames.
            if (outWidth > videoWidth || outHeight > videoHeight) {
                outWidth = 0;
                outHeight = 0;
                LogUtil.instance().w("Snapshot","outWidth > videoWidth || outHeight > videoHeight so set outWidth = 0 and outHeight = 0");
            }

            String videoTime = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            LogUtil.instance().i("Snapshot","videoTime: "+videoTime);
            // METADATA_KEY_DURATION is in milliseconds. A null value makes parseInt throw, and the
            // call then ends in the catch.
            int videoTimeInt = Integer.parseInt(videoTime);
            // realDuration, realStart and realInterval hold microseconds, the unit getFrameAtTime
            // expects. Multiplying by 1000L keeps the math in long, because an int in microseconds
            // would overflow past about 35.8 minutes.
            long realDuration = duration*1000L;

            if (start < 0) {
                start = 0;
                LogUtil.instance().w("Snapshot","start < 0 so reset start = "+start);
            }

            // A duration of 0 or less, or one longer than the file, means sampling up to the end
            // of the video.
            if (duration <= 0 || duration > videoTimeInt) {
                realDuration = videoTimeInt*1000L;

                LogUtil.instance().w("Snapshot","duration <= 0 || duration > videoTime so set duration = "+videoTime);
            }

            if (interval <= 0) {
                interval = 1000;
                LogUtil.instance().w("Snapshot","interval <= 0 so reset interval = "+interval);
            }

            // A start at or past the end is moved back one interval from the end, so the loop can
            // still take a frame near the end.
            if (start >= videoTimeInt) {
                start = videoTimeInt-interval;
                LogUtil.instance().w("Snapshot","start >= videoTime so reset start = "+start);
            }

            long realInterval = interval*1000L;
            long realStart = start*1000L;
            // A start of 0 is replaced by one interval, so the first grab happens at interval and
            // not at time 0. Example: start 0 and interval 1000 ms put the first grab at 1,000,000
            // µs.
            if (realStart == 0) {
                realStart = realInterval;
            }
            // totalCount is the number of loop passes, the ceiling of (realDuration - realStart) /
            // realInterval. Example: a 10,500 ms video with start 2000 and interval 1000 gives
            // 8,500,000 / 1,000,000 = 8 with a remainder of 500,000, so leftCount is 1 and
            // totalCount 9, matching grabs at 2 s through 10 s.
            int leftCount = (realDuration-realStart)%realInterval == 0?0:1;
            int totalCount = (int) ((realDuration-realStart)/realInterval + leftCount);
            // The floor of 1 keeps the total reported to the callback positive even when the loop
            // below runs no pass at all.
            if (totalCount <= 0) {
                totalCount = 1;
            }
            int currentCount = 0;

            // OPTION_CLOSEST decodes the exact frame nearest the time, which costs more.
            // sdk_record switches to OPTION_CLOSEST_SYNC, which takes the nearest sync frame.
            int option = MediaMetadataRetriever.OPTION_CLOSEST;
            if (sdkRecord) {
                option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
            }
            // currentCount counts every position tried. When getFrameAtTime returns null the
            // callback is skipped for that index, so the indexes the callback sees can have gaps.
            for (long i = realStart; i < realDuration; i+= realInterval) {
                currentCount++;
                Bitmap frame = metadataRetriever.getFrameAtTime(i, option);
                if (frame != null) {
                    if (outWidth != 0 && outHeight != 0) {
                        int frameWidth = frame.getWidth();
                        int frameHeight = frame.getHeight();
                        // Scaling happens only when the frame exceeds the target in one dimension.
                        // It goes to exactly outWidth x outHeight without keeping the aspect
                        // ratio, and frames already inside the target pass unchanged.
                        if (frameWidth > outWidth || frameHeight > outHeight) {
                            frame = Bitmap.createScaledBitmap(frame,outWidth,outHeight,true);
                        }
                    }
                    if (callBack != null) {
                        callBack.result(frame,currentCount,totalCount);
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            LogUtil.instance().i("Snapshot","snapshoot end use time =  "+(endTime-startTime));
            shootSuccess = true;
        } catch (Exception e) {
            LogUtil.instance().e("Snapshot","snapshoot failed ",e);
        } finally {
            // This runs even after the early returns inside try.
            try {
                metadataRetriever.release();
            } catch (Exception e2) {
                LogUtil.instance().e("Snapshot","snapshoot release metadataRetriever failed ",e2);
            }
        }
        // shootSuccess is set only after the whole loop, so an exception after some callbacks
        // still returns SNAPSHOT_FILE_NOT_SUPPORT even though some frames were delivered.
        return shootSuccess ? SUCCESS : SNAPSHOT_FILE_NOT_SUPPORT;
    }


    /**
     * Runs one transcode synchronously. It validates the request, probes each source with
     * MediaMetadata and normalises the crop, scale, time cut, speed, volume and mix settings,
     * writing corrected values back into the caller's objects. It then builds the filter graph
     * into the builders and calls the native transcoder. Errors before isProcessing is set return
     * at once. Later ones set code and break out of the process block, so cleanup still runs, and
     * a failed native run deletes the output file.
     */
    @Override
    public int VODProcess(TranscodePara transcodePara) {
        LogUtil.instance().i("TranscodingImpl","---------------   VODProcess   ------------------ ");
        if (!VerifyManager.Holder.INSTANCE.verified) {
            LogUtil.instance().e("TranscodingImpl","VODProcess but not verify : ");
            return VERIFY_FAILED;
        }
        // Only the path array, its length and the output path are checked here. Each source is
        // checked later by parsing it.
        if (transcodePara == null || transcodePara.getSource() == null || transcodePara.getSource().getFilePaths() == null
                || transcodePara.getSource().getFilePaths().length == 0 || transcodePara.getOut() == null ||
                transcodePara.getOut().getFilePath() == null) {
            LogUtil.instance().e("TranscodingImpl","VODProcess transcodePara == null or source file == null or out file == null ");
            return TRAN_PARA_NULL;
        }
        // A call made while another one runs returns before the builders are cleared, so the
        // running transcode's strings stay intact.
        if (isProcessing) {
            LogUtil.instance().e("TranscodingImpl","VODProcess request cancel,transcoding now ");
            return TRAN_PRE_IS_NOT_FINISH;
        }
        LogUtil.instance().i("TranscodingImpl",transcodePara.toString());


        // Each builder is emptied here and then given its fixed token below, so every run starts
        // from the same defaults and the later steps only append.
        inputArgs.delete(0,inputArgs.length());//-i
        formatArgs.delete(0,formatArgs.length());//-f
        overwriteArgs.delete(0,overwriteArgs.length());//-y
        filterComplexArg.delete(0,filterComplexArg.length());//-filter_complex
        mapArgs.delete(0,mapArgs.length());//-map
        videoOutLabel.delete(0,videoOutLabel.length());//[v]
        audioInLabel.delete(0,audioInLabel.length());//[a]
        audioMixOutLabel.delete(0,audioMixOutLabel.length());//[aout]
        overlayArg.delete(0,overlayArg.length());// overlay
        cropArg.delete(0,cropArg.length());  // crop
        setptsArg.delete(0,setptsArg.length());//setpts=
        atempoArg.delete(0,atempoArg.length());//atempo=
        seekArgs.delete(0,seekArgs.length());
        seekTimeArgs.delete(0,seekTimeArgs.length());
        durationArgs.delete(0,durationArgs.length());//-t
        durationValueArgs.delete(0,durationValueArgs.length());

        scaleFilter.delete(0,scaleFilter.length());
        cropFilter.delete(0,cropFilter.length());
        padFilter.delete(0,padFilter.length());

        videoFilterGraph.delete(0,videoFilterGraph.length());
        audioFilterGraph.delete(0,audioFilterGraph.length());
        filterGraph.delete(0,filterGraph.length());

        aloopLabel.delete(0,aloopLabel.length());
        audioOutLabel.delete(0,audioOutLabel.length());
        videoFilterChain.delete(0,videoFilterChain.length());
        audioFadeChain.delete(0,audioFadeChain.length());
        audioSpeedChain.delete(0,audioSpeedChain.length());
        videoConcatChain.delete(0,videoConcatChain.length());
        audioConcatChain.delete(0,audioConcatChain.length());

        videoCodecArgs.delete(0,videoCodecArgs.length());
        encoderArgs.delete(0,encoderArgs.length());
        pixelFormatArgs.delete(0,pixelFormatArgs.length());
        pixelFormatValue.delete(0,pixelFormatValue.length());
        bitrateArgs.delete(0,bitrateArgs.length());
        bitrateValue.delete(0,bitrateValue.length());

        inputArgs.append("-i");
        formatArgs.append("-f");
        overwriteArgs.append("-y");
        filterComplexArg.append("-filter_complex");
        mapArgs.append("-map");
        videoOutLabel.append("[v]");
        audioInLabel.append("[a]");
        audioMixOutLabel.append("[aout]");
        overlayArg.append("overlay");
        cropArg.append("crop");
        setptsArg.append("setpts=");
        atempoArg.append("atempo=");
        seekArgs.append("-ss");
        // seekTimeArgs and durationValueArgs stay empty unless the time cut step fills them.
        seekTimeArgs.append("");
        durationArgs.append("-t");
        durationValueArgs.append("");

        scaleFilter.append("scale=");
        cropFilter.append("crop=");
        padFilter.append("pad=");

        videoFilterGraph.append("");
        audioFilterGraph.append("");
        filterGraph.append("");

        aloopLabel.append("[aloop]");
        audioOutLabel.append("[aout]");
        videoFilterChain.append("");
        audioFadeChain.append("");
        audioSpeedChain.append("");
        videoConcatChain.append("");
        audioConcatChain.append("");

        // Video encoding defaults: the libopenh264 encoder, yuv420p pixels, and a -b:v value that
        // is filled from the computed bitrate near the end.
        videoCodecArgs.append("-c:v");
        encoderArgs.append("libopenh264");
        pixelFormatArgs.append("-pix_fmt");
        pixelFormatValue.append("yuv420p");
        bitrateArgs.append("-b:v");
        bitrateValue.append("");

        // Step counts restart at zero on each run and are raised only once every option has been
        // validated.
        videoStepCount = 0;
        audioStepCount = 0;

        String outFilePath = transcodePara.getOut().getFilePath();
        // The output directory is created before isProcessing is set, so
        // TRAN_OUT_FILE_CREATE_ERROR leaves no busy flag behind.
        boolean directoryCreateFlag = ImageUtils.createDirs(null, outFilePath);
        if (!directoryCreateFlag) {
            LogUtil.instance().e("TranscodingImpl","VODProcess create out file path failed : "+outFilePath);
            return TRAN_OUT_FILE_CREATE_ERROR;
        }

        // isProcessing is set only after every early return. From here, each path leaves the
        // labeled block and reaches uninitTranscoding and the flag's reset.
        isProcessing = true;

        // totalDuration is in milliseconds. With several sources it is the sum of their
        // speed-adjusted durations. maxFps is the highest source frame rate and feeds the bitrate.
        // num counts source inputs, so after the sources are handled it is the input index where
        // mix audio copies begin.
        int totalDuration = 0;
        int maxFps = 0;
        int num = 0;
        boolean has_audio = true;
        boolean useTimeCut = false;
        boolean useCrop = false;
        boolean useScale = false;
        boolean useVideoFade = false;
        boolean useAudioVolume = false;
        boolean useAudioMerge = false;
        boolean useColourAdjust = false;
        boolean hasWaterMark = false;
        boolean hasDynamicWater = false;
        TranSource source = transcodePara.getSource();
        // More than one source path selects the merge branch, which fits each file to the merge
        // size and concatenates them.
        boolean isMultiFile = source.getFilePaths().length>1;

        // A negative fade counts as no fade, and the corrected value is written back into the
        // caller's TranSource.
        if (source.getVideoFadeDuration() < 0) {
            source.setVideoFadeDuration(0);
        }

        int code = SUCCESS;
        // every failure breaks out of this block so the transcoder is always released
        process:
        {
            TranMixAudio mixAudio;
            //Handle the mixAudio
            if ((mixAudio = transcodePara.getMixAudio()) != null) {   //--------------------------Merge Audio--------------------------
                if (!TextUtils.isEmpty(mixAudio.getFilePath())) {
                    String mixAudioFilePath = mixAudio.getFilePath();
                    MediaMetadata.MetaData metaData = new MediaMetadata().getMediaInfo(mixAudioFilePath);
                    if (metaData == null) {
                        LogUtil.instance().e("TranscodingImpl","doShortVideoProcess tranMixAudio source file : "+mixAudioFilePath+"  parse error");
                        code = TRAN_MIX_FILE_PARSE_ERROR;
                        break process;
                    }
                    // The mix file is ignored unless its volume is above 0 and it has audio, but a
                    // parse failure still aborts with TRAN_MIX_FILE_PARSE_ERROR.
                    if (mixAudio.getMixVolume() > 0 && metaData.hasAudio) {
                        useAudioMerge = true;
                        LogUtil.instance().i("TranscodingImpl","doShortVideoProcess useAudioMerge ");
                    }
                }
            }

            TranSpeedRate speedRate;
            //Handle the speedRate
            if ((speedRate = transcodePara.getChangeSpeed()) !=  null) {  //--------------------------Global Video speeds up----------------------------
                float rate = speedRate.getSpeedRate();
                // Out-of-range rates become 1.0; per-file rates use the same 0.5 to 2.0 limit in
                // the multi-file parse below.
                if (rate < 0.5 || rate > 2.0) {
                    LogUtil.instance().w("TranscodingImpl","speed rate: "+ rate + " < 0.5 or  > 2.0   so cancel tranSpeedRate");
                    speedRate.setSpeedRate(1.0f);
                }
            } else {
                // Without a speed request a new TranSpeedRate is used instead, so the global speed
                // step is always written and counted.
                speedRate = new TranSpeedRate();
            }

            int outWidth;
            int outHeight;
            // metaDatas keeps one entry per source in path order. The merge loop below reads entry
            // l for file l.
            ArrayList<MediaMetadata.MetaData> metaDatas = new ArrayList<>();
            if (isMultiFile) { //multiple files source
                for (int i = 0; i < source.getFilePaths().length; i++) {
                    String filePath = source.getFilePaths()[i];
                    MediaMetadata.MetaData metaData = new MediaMetadata().getMediaInfo(filePath);
                    if (metaData == null) {
                        LogUtil.instance().e("TranscodingImpl","doShortVideoProcess multiFile file : "+filePath+"  parse error");
                        code = TRAN_SOURCE_FILE_PARSE_ERROR;
                        break process;
                    }
                    LogUtil.instance().i("TranscodingImpl","parse multiFile "+i +" file: "+filePath);
                    LogUtil.instance().i("TranscodingImpl",metaData.toString());

                    // Every source must have both a video and an audio track, because the merge
                    // steps take [n:v] and [n:a] from each input.
                    if (!metaData.hasVideo || !metaData.hasAudio) {
                        LogUtil.instance().e("TranscodingImpl","doShortVideoProcess multiFile "+i +" no video or audio"+filePath);
                        code = TRAN_SOURCE_NO_VIDEO_OR_AUDIO;
                        break process;
                    }
                    if (source.getChangeSpeedRates() != null) {
                        float rate = source.getChangeSpeedRates()[i];
                        if (rate >= 0.5 && rate <= 2.0) {
                            int duration = metaData.duration;
                            // Each file's duration is divided by its own rate, so totalDuration
                            // and the fade and time cut checks see the played length. Example:
                            // 6000 ms at rate 1.5 becomes 4000 ms, and at 0.5 it becomes 12000 ms.
                            metaData.duration = (int) ((1.0*duration)/rate); //after speed
                            LogUtil.instance().w("TranscodingImpl","change speed rate "+rate+" so reset duration: "+metaData.duration +" originDuration is: "+ metaData.originDuration);
                        } else {
                            LogUtil.instance().w("TranscodingImpl", "change speed rate " + i +" is error: "+rate);
                        }
                    }
                    totalDuration += metaData.duration;
                    if (metaData.fps > maxFps) {
                        maxFps = metaData.fps;
                    }
                    // Width and height are swapped for 90/270 so that the merge ratio math uses
                    // the displayed orientation. The swapped values stay in metaDatas.
                    if (metaData.rotation == 90 || metaData.rotation == 270) {
                        LogUtil.instance().w("TranscodingImpl","metaData.rotation == 90 || metaData.rotation == 270  so change width and height");
                        int temp = metaData.width;
                        metaData.width = metaData.height;
                        metaData.height = temp;
                    }
                    metaDatas.add(metaData);
                }
                // Without an explicit merge size, the first file's displayed size is used, so a
                // rotated first file yields a portrait canvas.
                if (source.getMergeWidth() <= 0 || source.getMergeHeight() <= 0) {
                    source.setMergeWidth(metaDatas.get(0).width);
                    source.setMergeHeight(metaDatas.get(0).height);
                }
                outWidth = source.getMergeWidth();
                outHeight = source.getMergeHeight();
                // Volume is skipped when the mix track is merged, since the merge step applies the
                // source volume itself.
                useAudioVolume = source.getAudioVolume() >= 0;
                useAudioVolume = (useAudioVolume && !useAudioMerge);
            } else { //single file source
                MediaMetadata.MetaData metaData = null;
                String filePath = source.getFilePaths()[0];
                if ((metaData = new MediaMetadata().getMediaInfo(filePath)) == null) {
                    LogUtil.instance().e("TranscodingImpl","doShortVideoProcess single source file : "+filePath+"  parse error");
                    code = TRAN_SOURCE_FILE_PARSE_ERROR;
                    break process;
                }
                LogUtil.instance().i("TranscodingImpl","parse source file: "+filePath);
                LogUtil.instance().i("TranscodingImpl",metaData.toString());
                if (!metaData.hasVideo || !metaData.hasAudio) {
                    LogUtil.instance().e("TranscodingImpl","doShortVideoProcess single source file no video or audio "+filePath);
                    code = TRAN_SOURCE_NO_VIDEO_OR_AUDIO;
                    break process;
                }

                // num is 1 here, so a mix audio input, if one is used, is input index 1, after the
                // single source at index 0.
                num = 1;
                // outWidth and outHeight start as the displayed size, with width and height
                // swapped for a 90 or 270 rotation. Crop and scale are checked against this size.
                outWidth = metaData.width;
                outHeight = metaData.height;
                if (metaData.rotation == 90 || metaData.rotation == 270) {
                    LogUtil.instance().w("TranscodingImpl","metaData.rotation == 90 || metaData.rotation == 270  so change width and height");
                    outWidth = metaData.height;
                    outHeight = metaData.width;
                }
                totalDuration = metaData.duration;
                maxFps = metaData.fps;
                useAudioVolume = metaData.hasAudio && source.getAudioVolume() >= 0;
                useAudioVolume = (useAudioVolume && !useAudioMerge);

                // The single-file video graph starts from input 0's video stream. The first step
                // written below consumes it directly, without a leading ';'.
                videoFilterGraph.append("[0:v]");
                // A single-file fade is used only when it is shorter than the whole clip. A fade
                // of 0, or one at least as long as the video, is ignored.
                if (source.getVideoFadeDuration() > 0 && source.getVideoFadeDuration() < totalDuration ) {
                    useVideoFade = true;
                }
            }

            TranCrop crop;
            //Handle the crop
            if ((crop = transcodePara.getCrop()) != null) {  //--------------------------VideoCrop----------------------------
                // Negative offsets are clamped to 0. The crop is kept only if it is positive and
                // strictly smaller than the output in both dimensions; otherwise it is dropped and
                // its values are left as given.
                if (crop.getX() < 0) {
                    crop.setX(0);
                }
                if (crop.getY() < 0) {
                    crop.setY(0);
                }
                if (crop.getWidth() >= outWidth || crop.getHeight() >= outHeight) {
                    LogUtil.instance().e("TranscodingImpl", "tranCrop width: " + crop.getWidth() + " >= outWidth: " + outWidth + " or tranCrop height: " + crop.getHeight() + " >= outHeight: " + outHeight + "  so cancel tranCrop");
                } else if (crop.getWidth() <= 0 || crop.getHeight() <= 0) {

                }else {
                    useCrop = true;

                    // A window that runs past the edge is shifted back inside instead of being
                    // shrunk. Example: output 1280x720 and a 600x400 crop at x 900 would end at
                    // 1500, so x becomes 680.
                    if (crop.getX() + crop.getWidth() > outWidth) {
                        crop.setX(outWidth - crop.getWidth());
                    }
                    if (crop.getY() + crop.getHeight() > outHeight) {
                        crop.setY(outHeight - crop.getHeight());
                    }
                    LogUtil.instance().i("TranscodingImpl", "doShortVideoProcess useCrop  " + crop.toString());
                }
            }

            TranScale scale;
            //Handle the scale
            if ((scale = transcodePara.getScale()) != null) {  //--------------------------VideoScale----------------------------
                float ratio = scale.getRatio();
                // Only shrinking ratios strictly between 0 and 1 are accepted, and the scale is
                // taken from the crop size when a crop is active. Example: a 600x400 crop with
                // ratio 0.5 gives 300x200.
                if (ratio <= 0 || ratio >= 1) {
                    LogUtil.instance().w("TranscodingImpl", "tranScale ratio = " + scale.getRatio() + " so cancel tranScale");
                } else {
                    useScale = true;
                    int baseWidth = useCrop ? crop.getWidth() : outWidth;
                    int baseHeight = useCrop ? crop.getHeight() : outHeight;
                    scale.width = (int) ((float) baseWidth * ratio);
                    scale.height = (int) ((float) baseHeight * ratio);
                    LogUtil.instance().i("TranscodingImpl", "tranScale ratio = " + scale.getRatio() + " so set width = " + scale.width + " height = " + scale.height);
                }
            }

            TranTimeCut timeCut;
            //Handle the timeCut
            if ((timeCut = transcodePara.getTimeCut()) != null) {   //--------------------------VideoTimeCut----------------------------
                // Start and duration are milliseconds, measured against totalDuration after the
                // per-file speed changes. Out-of-range values become 0, and a cut running past the
                // end is shortened: a total of 10000, start 8000 and duration 5000 give a duration
                // of 2000. A duration of zero leaves the cut off.
                if (timeCut.getStart() < 0 || timeCut.getStart() > totalDuration) {
                    timeCut.setStart(0);
                }
                if (timeCut.getDuration() < 0 || timeCut.getDuration() > totalDuration) {
                    timeCut.setDuration(0);
                }
                if (timeCut.getStart() + timeCut.getDuration() > totalDuration) {
                    timeCut.setDuration(totalDuration - timeCut.getStart());
                }
                if (timeCut.getStart() >= 0 && timeCut.getDuration() > 0) {
                    useTimeCut = true;
                    // From here totalDuration is the length of the cut, so the fade and mix-loop
                    // math below works on the clip that is kept.
                    totalDuration = timeCut.getDuration();
                    LogUtil.instance().i("TranscodingImpl", "doShortVideoProcess useTimeCut  " + timeCut.toString());
                }
            }

            TranFilter filter;
            //Handle the filter
            if ((filter = transcodePara.getFilter()) != null) {  //--------------------------VideoColorEffect----------------------------
                // Colour adjustment is on only when at least one of the five values differs from
                // its default.
                if (filter.getBrightness() != TranFilter.BRIGHTNESS_DEFAULT || filter.getContrast() != TranFilter.CONTRAST_DEFAULT || filter.getHue() != TranFilter.HUE_DEFAULT || filter.getSaturation() != TranFilter.SATURATION_DEFAULT || filter.getSharpenness() != TranFilter.SHARPEN_DEFAULT) {
                    useColourAdjust = true;
                    LogUtil.instance().i("TranscodingImpl", "doShortVideoProcess useFilter  " + filter.toString());
                }
            }

            // Scale comes first because its size was already taken from the crop. The output is
            // the scaled size, else the crop size, else the source size.
            if (useScale) {
                outWidth = scale.width;
                outHeight = scale.height;
            } else if (useCrop) {
                outWidth = crop.getWidth();
                outHeight = crop.getHeight();
            }

            LogUtil.instance().i("TranscodingImpl","finally outWidth = "+ outWidth+" outHeight = "+outHeight );

            // Output smaller than 176*144 pixels in area is rejected. Example: 160x120 = 19200 <
            // 25344. TRAN_PROCESS_ERROR is shared with a native failure.
            if (outWidth*outHeight < 176*144) {
                code = TRAN_PROCESS_ERROR;
                LogUtil.instance().e("TranscodingImpl","outWidth * outHeight < 176*144 so cancel transcode");
            }else {
                TranWaterMark[] waterMarks;
                if ((waterMarks = transcodePara.getWaterMarks()) != null && waterMarks.length>0) {  //--------------------------VideoWaterMark----------------------------
                    for (TranWaterMark wm:waterMarks) {
                        Bitmap bitmap = wm.getBitmap();
                        // break stops at the first invalid entry, so entries after it get no
                        // bitmapBuffer. The whole array is still passed to setWaterMarks and
                        // walked again when the bitmaps are recycled.
                        if (bitmap == null || wm.getStart() < 0 || wm.getDuration() <= 0) {
                            LogUtil.instance().e("TranscodingImpl","WaterMark para error bitmap:"+ bitmap+" start: "+ wm.getStart()+" duration: "+ wm.getDuration() );
                            break;
                        } else {
                            hasWaterMark = true;
                            // A watermark larger than the output in either dimension is scaled to
                            // half the output width, keeping its aspect ratio. Example: an output
                            // 720 wide and a 1000x200 bitmap give 360x72.
                            if (bitmap.getWidth() > outWidth || bitmap.getHeight() > outHeight) {
                                LogUtil.instance().w("TranscodingImpl","WaterMark size is bigger than video size so scale WaterMark");
                                int tmpWidth = outWidth/2;
                                int tmpHeight = bitmap.getHeight() *tmpWidth/bitmap.getWidth();
                                bitmap = Bitmap.createScaledBitmap(bitmap,tmpWidth,tmpHeight,false);
                                wm.setBitmap(bitmap);
                            }
                            // bitmapBuffer receives the bitmap's raw pixels as a byte array sized
                            // by getByteCount. It is cleared again after the native call returns.
                            ByteBuffer b = ByteBuffer.allocate(bitmap.getByteCount());
                            bitmap.copyPixelsToBuffer(b);
                            wm.bitmapBuffer = b.array();
                        }
                    }
                }


                //处理动态水印-------------
                TranDynamicWater dynamicWater;
                // A dynamic watermark is used only with a non-empty bitmap array, a start of 0 or
                // more and a positive duration. Unlike static watermarks, an oversized frame is
                // scaled to half the output in each dimension without keeping its aspect ratio,
                // and the scaled bitmap replaces the entry in the caller's array.
                if ((dynamicWater = transcodePara.getDynamicWater()) != null && dynamicWater.getBitmapArray() != null  && dynamicWater.getBitmapArray().length > 0 && dynamicWater.getStart()>=0 && dynamicWater.getDuration()>0) {
                    hasDynamicWater = true;
                    dynamicWater.bufferArray = new ArrayList<>(dynamicWater.getBitmapArray().length);
                    for (int i=0; i<dynamicWater.getBitmapArray().length;i++) {
                        Bitmap bitmap = dynamicWater.getBitmapArray()[i];
                        if (bitmap.getWidth() > outWidth ||  bitmap.getHeight() > outHeight) {
                            LogUtil.instance().w("TranscodingImpl","TranDynamicWater size is bigger than video size so scale TranDynamicWater");
                            bitmap = Bitmap.createScaledBitmap(bitmap,outWidth/2,outHeight/2,false);
                            dynamicWater.getBitmapArray()[i] = bitmap;
                            LogUtil.instance().w("TranscodingImpl","TranDynamicWater reset size width: "+bitmap.getWidth()+" height: "+bitmap.getHeight());
                        }
                        ByteBuffer b = ByteBuffer.allocate(bitmap.getByteCount());
                        bitmap.copyPixelsToBuffer(b);
                        dynamicWater.bufferArray.add(b.array());
                    }
                }

                // An existing mediaCodec is kept as it is. Otherwise one is made only when an
                // effect needs it.
                if ((useColourAdjust || hasWaterMark || hasDynamicWater) && mediaCodec == null) {
                    mediaCodec = new lsVideoMediaCodec();
                }

                // initEffect needs the context stored by init. After unInit the context is null,
                // so this setup is skipped even when mediaCodec was just created, and that object
                // is still passed to the native call.
                if (mediaCodec != null && context != null) {
                    mediaCodec.initEffect(context, outWidth, outHeight, useColourAdjust);
                    if (useColourAdjust) {
                        mediaCodec.setFilterParams(filter.getBrightness(), filter.getContrast(),
                                filter.getSaturation(), filter.getHue(), filter.getSharpenness());
                    }
                    if (hasWaterMark) {
                        mediaCodec.setWaterMarks(waterMarks);
                    }
                    if (hasDynamicWater) {
                        mediaCodec.setDynamicWater(dynamicWater);
                    }
                }

                //Count the video and audio filter steps

                if (isMultiFile){
                    // These counts must match the steps written below one for one. A step written
                    // but not counted here would leave the final label numbered instead of [v] or
                    // [aout]. Multi-file mode adds one video and one audio step for the concat.
                    // Example: a single file with crop and scale and no volume or mix gives
                    // videoStepCount 3 (crop, speed, scale) and audioStepCount 1.
                    videoStepCount++;
                    audioStepCount++;
                }
                if (useCrop) {  //--------------------------VideoCrop---------------------------
                    videoStepCount++;
                }
                videoStepCount += 1;   //--------------------------Global Video speeds up----------------------------
                if (useScale) { //--------------------------VideoScale---------------------------
                    videoStepCount++;
                }
                if (useVideoFade) { //--------------------------VideoFade-------------------------
                    videoStepCount++;
                }
                if (useAudioMerge) {        //--------------------------Merge Audio-------------------------
                    useAudioVolume = false;
                    audioStepCount++;
                }
                if (useAudioVolume) {    //--------------------------Adjust the volume-------------------------
                    audioStepCount++;
                }
                // The global audio speed step is always counted, so audioStepCount is at least 1
                // and the last audio step writes [aout].
                audioStepCount++;  //--------------------------Global audio speed-------------------------

                // mixLoopCount stays 0 without audio merge. offset and audioOffset are the indexes
                // of the next numbered [vN] and [aN] labels, and each step written raises its
                // counter by one.
                int mixLoopCount = 0; //loop and merge audio file count
                int offset = 0;
                int audioOffset = 0;
                if (isMultiFile) { //--------------------------MultiFile Merge Effect----------------------------
                    boolean hasSpeedChange = false;
                    // Any non-empty per-file rate array turns on a setpts and an atempo step for
                    // every file, each using that file's rate.
                    if (source.getChangeSpeedRates() != null && source.getChangeSpeedRates().length > 0) {
                        hasSpeedChange = true;
                    }
                    for (int l = 0; l < source.getFilePaths().length; l++) {

                        int fileStepCount = 0; //number of filters in this file's chain
                        boolean scaleFlag = false;
                        boolean cropFlag = false;
                        boolean padFlag = false;

                        // Each file is fitted into mergeWidth x mergeHeight. It is scaled to the
                        // full width or the full height, depending on which aspect is wider, and
                        // the rest is padded with black around the centred picture. Where an exact
                        // scale would give a fractional side, the scale is enlarged until both
                        // sides are whole and the excess is cropped off. With the same aspect at
                        // another size, only a scale to the merge size is written; an exact size
                        // match needs no step.
                        int mergeWidth = source.getMergeWidth();
                        int mergeHeight = source.getMergeHeight();
                        MediaMetadata.MetaData metaData = metaDatas.get(l);
                        int nCropWidth = 0;
                        int nCropHeight = 0;
                        int videoOffsetX = 0;
                        int videoOffsetY = 0;
                        int scaleWidth = mergeWidth;
                        int scaleHeight = mergeHeight;
                        double outRatio = 1.0 * mergeWidth / mergeHeight;
                        double inRatio = 1.0 * metaData.width / metaData.height;

                        // Example with merge 720x1280 and a 1280x720 file: 720*720 % 1280 is 0, so
                        // the scale is 720x405 and pad places it at y = (1280-405)/2 = 437.
                        if (inRatio > outRatio) {  // video ratio is bigger than output ratio: fit width and pad
                            padFlag = true;
                            // Example needing a crop: merge 720x1280 and a 700x400 file. 720*400 %
                            // 700 is 300, so extra grows to 1, where 721*400 divides by 700. The
                            // scale is 721x412, the crop 720:412:0:0 removes the extra column
                            // (offset 1/2 = 0), and pad places the picture at 0:434.
                            if (((mergeWidth * metaData.height) % metaData.width) != 0) {
                                //grow the width until the scaled height is whole, then crop back to the output width
                                int extra;
                                // The search stops at the latest when mergeWidth + extra reaches a
                                // multiple of metaData.width, so extra stays below the file width.
                                for (extra = 0; ((mergeWidth + extra) * metaData.height) % metaData.width != 0; extra++) {}
                                scaleWidth = mergeWidth + extra;
                                scaleHeight = scaleWidth * metaData.height / metaData.width;
                                nCropWidth = mergeWidth;
                                nCropHeight = scaleHeight;
                                videoOffsetX = extra / 2; //horizontal offset
                                cropFlag = true;
                            } else {
                                scaleWidth = mergeWidth;
                                scaleHeight = mergeWidth * metaData.height / metaData.width; // scale full width in output
                            }
                            // scaleFlag tells whether the width changes. When the file already has
                            // the merge width, no scale step is written and only the pad step
                            // remains.
                            scaleFlag = scaleWidth != metaData.width;
                        } else if (inRatio < outRatio) { // video ratio is smaller than output ratio: fit height and pad
                            padFlag = true;
                            if ((metaData.width * mergeHeight) % metaData.height != 0) {
                                //grow the height until the scaled width is whole, then crop back to the output height
                                int extra;
                                for (extra = 0; ((mergeHeight + extra) * metaData.width) % metaData.height != 0; extra++) {}
                                scaleHeight = mergeHeight + extra;
                                scaleWidth = scaleHeight * metaData.width / metaData.height;
                                nCropWidth = scaleWidth;
                                nCropHeight = mergeHeight;
                                videoOffsetY = extra / 2; //vertical offset
                                cropFlag = true;
                            } else {
                                scaleWidth = mergeHeight * metaData.width / metaData.height; // scale full height in output
                                scaleHeight = mergeHeight;
                            }
                            scaleFlag = scaleHeight != metaData.height;
                        } else if (metaData.width * mergeHeight == metaData.height * mergeWidth && metaData.width != mergeWidth) {
                            //same ratio, other size
                            scaleFlag = true;
                        }

                        // The fade must be shorter than each file. Once reset here it stays 0 for
                        // every later file in this loop, while earlier files keep the fade already
                        // written.
                        if (source.getVideoFadeDuration() >= metaData.duration) {
                            LogUtil.instance().w("TranscodingImpl","VideoFadeDuration >= source file duration so reset 0");
                            source.setVideoFadeDuration(0);
                        }

                        // fileStepCount is known before any step is written, so each step can tell
                        // whether it is the last one for this file: the last writes [voutL] and
                        // earlier ones write [vinnerL_i].
                        if (source.getVideoFadeDuration() > 0) {
                            fileStepCount++;
                        }
                        if (scaleFlag) {
                            fileStepCount++;
                        }
                        if (cropFlag) {
                            fileStepCount++;
                        }
                        if (padFlag) {
                            fileStepCount++;
                        }
                        if (hasSpeedChange) {
                            fileStepCount++;
                        }

                        // logic change speed after scale;
                        int fileStepIndex = 0;
                        // The per-file fade runs first in the chain, before any speed change, so
                        // the fade-out start uses originDuration. Times are whole seconds: a 1500
                        // ms fade on a 6000 ms file gives fade in d=1 and fade out st=4.
                        if (source.getVideoFadeDuration() > 0) {
                            videoFilterChain.append("[");
                            videoFilterChain.append(num);
                            videoFilterChain.append(":v]");
                            videoFilterChain.append("fade=t=in:st=0:d=").append(source.getVideoFadeDuration() / 1000).append(":alpha=0").append(",");
                            videoFilterChain.append("fade=t=out:st=").append((metaData.originDuration - source.getVideoFadeDuration()) / 1000).append(":d=").append(source.getVideoFadeDuration() / 1000).append(":alpha=0");

                            if (fileStepCount - 1 > 0) {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex);
                            } else {
                                videoFilterChain.append("[vout").append(l);
                            }
                            videoFilterChain.append("];");
                            fileStepIndex++;
                        }
                        // Each step reads [n:v] when it is the first for this file, and otherwise
                        // the [vinnerL_i] label the previous step wrote.
                        if (scaleFlag) {
                            if (fileStepIndex == 0) {
                                videoFilterChain.append("[");
                                videoFilterChain.append(num);
                                videoFilterChain.append(":v]");
                            } else {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex - 1).append("]");
                            }
                            videoFilterChain.append(scaleFilter);
                            videoFilterChain.append(scaleWidth);
                            videoFilterChain.append("x");
                            videoFilterChain.append(scaleHeight);
                            if (fileStepIndex < fileStepCount - 1) {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex);
                            } else {
                                videoFilterChain.append("[vout").append(l);
                            }

                            videoFilterChain.append("];");
                            fileStepIndex++;
                        }
                        if (cropFlag) {
                            if (fileStepIndex == 0) {
                                videoFilterChain.append("[");
                                videoFilterChain.append(num);
                                videoFilterChain.append(":v]");
                            } else {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex - 1).append("]");
                            }
                            videoFilterChain.append(cropFilter);
                            videoFilterChain.append(nCropWidth);
                            videoFilterChain.append(":");
                            videoFilterChain.append(nCropHeight);
                            videoFilterChain.append(":");
                            videoFilterChain.append(videoOffsetX);
                            videoFilterChain.append(":");
                            videoFilterChain.append(videoOffsetY);
                            if (fileStepIndex < fileStepCount - 1) {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex);
                            } else {
                                videoFilterChain.append("[vout").append(l);
                            }
                            videoFilterChain.append("];");
                            fileStepIndex++;
                        }
                        if (padFlag) {
                            if (fileStepIndex == 0) {
                                videoFilterChain.append("[");
                                videoFilterChain.append(num);
                                videoFilterChain.append(":v]");
                            } else {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex - 1).append("]");
                            }

                            videoFilterChain.append(padFilter);

                            // Pad offsets centre the picture on the canvas. After a crop they use
                            // the crop size, otherwise the scale size.
                            videoFilterChain.append(source.getMergeWidth());
                            videoFilterChain.append(":").append(source.getMergeHeight());
                            videoFilterChain.append(":");
                            if (cropFlag) {
                                videoFilterChain.append((source.getMergeWidth() - nCropWidth) / 2);
                                videoFilterChain.append(":").append((source.getMergeHeight() - nCropHeight) / 2);
                            } else {
                                videoFilterChain.append((source.getMergeWidth() - scaleWidth) / 2);
                                videoFilterChain.append(":").append((source.getMergeHeight() - scaleHeight) / 2);
                            }

                            videoFilterChain.append(":black");
                            if (fileStepIndex < fileStepCount - 1) {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex);
                            } else {
                                videoFilterChain.append("[vout").append(l);
                            }

                            videoFilterChain.append("];");
                            fileStepIndex++;
                        }
                        // The per-file speed step is always last. setpts multiplies timestamps by
                        // 1/rate: rate 2.0 gives 0.5*PTS and halves the play time.
                        if (hasSpeedChange) {
                            if (fileStepIndex == 0) {
                                videoFilterChain.append("[");
                                videoFilterChain.append(num);
                                videoFilterChain.append(":v]");
                            } else {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex - 1).append("]");
                            }

                            videoFilterChain.append("setpts=");
                            float fileSpeedRate = source.getChangeSpeedRates()[l];
                            videoFilterChain.append(1/fileSpeedRate).append("*PTS");

                            if (fileStepIndex < fileStepCount - 1) {
                                videoFilterChain.append("[vinner").append(l).append("_").append(fileStepIndex);
                            } else {
                                videoFilterChain.append("[vout").append(l);
                            }
                            videoFilterChain.append("];");
                        }

                        // cropFlag is only ever set together with padFlag, so it needs no test of
                        // its own. A file with no step at all feeds its raw [n:v] stream into
                        // concat.
                        if (source.getVideoFadeDuration() > 0 || scaleFlag || padFlag || hasSpeedChange) {
                            videoConcatChain.append("[vout").append(num).append("]");
                        } else {
                            videoConcatChain.append("[").append(num).append(":v]");
                        }

                        // Without per-file speed changes, audio is concatenated straight from the
                        // inputs. With them, each input first passes through its own atempo
                        // after this loop.
                        if (!hasSpeedChange) {
                            audioConcatChain.append("[").append(l).append(":a]");
                        }
                        // num advances with l, so labels written with num match the ones written
                        // with l, and after the loop num equals the number of sources.
                        num++;
                    }

                    // Multi-file mode counts at least the merge and the global speed steps, so the
                    // concat output is always the numbered [v0] and later steps chain from it.
                    videoConcatChain.append("concat=n=").append(source.getFilePaths().length);
                    videoFilterGraph.append(videoFilterChain);
                    videoFilterGraph.append(videoConcatChain);
                    videoFilterGraph.append(":v=1:a=0[v");
                    if (videoStepCount - 1 > 0) {
                        videoFilterGraph.append(offset);
                    }
                    videoFilterGraph.append("]");
                    offset++;

                    if (!hasSpeedChange) {
                        audioConcatChain.append("concat=n=").append(source.getFilePaths().length);
                    }

                    // Example with two files at rates 1.5 and 0.8:
                    // [0:a]atempo=1.5[aout0];[1:a]atempo=0.8[aout1]; and then
                    // [aout0][aout1]concat=n=2:v=0:a=1[a0].
                    for (int l = 0; l < source.getFilePaths().length; l++) {
                        if (hasSpeedChange) {
                            float fileSpeedRate = source.getChangeSpeedRates()[l];
                            audioSpeedChain.append("[").append(l).append(":a]");
                            audioSpeedChain.append("atempo=").append(fileSpeedRate).append("[aout").append(l).append("];");
                            audioConcatChain.append("[aout").append(l).append("]");
                        }
                    }

                    // Like the audio steps after it, the merged audio begins with its own ';'.
                    audioFilterGraph.append(";").append(audioSpeedChain);
                    if (hasSpeedChange) {
                        audioConcatChain.append("concat=n=").append(source.getFilePaths().length);
                    }
                    audioFilterGraph.append(audioConcatChain);
                    audioFilterGraph.append(":v=0:a=1[a");
                    // audioStepCount is at least 2 in multi-file mode (merge and speed), so this
                    // writes [a0].
                    if (audioStepCount - 1 > 0) {
                        audioFilterGraph.append(audioOffset).append("]");
                    } else {
                        audioFilterGraph.append("out]");
                    }
                    audioOffset++;
                } // end isMultiFile



                // Steps are appended in the order crop, speed, scale, fade. Scale sizes were
                // computed from the crop size, so crop must come first. Each step after the
                // first reads the previous label [v(offset-1)] and is separated by ';'.
                if (useCrop) { //--------------------------VideoCrop---------------------------
                    // For a single file, [0:v] is already in the graph, so the crop is written
                    // right after it. In multi-file mode it reads [v0] from the concat.
                    if (offset > 0) {
                        videoFilterGraph.append(";[v").append(offset - 1).append("]");
                    }
                    videoFilterGraph.append(cropArg);
                    videoFilterGraph.append("=");
                    videoFilterGraph.append(crop.getWidth());
                    videoFilterGraph.append(":");
                    videoFilterGraph.append(crop.getHeight());
                    videoFilterGraph.append(":");
                    videoFilterGraph.append(crop.getX());
                    videoFilterGraph.append(":");
                    videoFilterGraph.append(crop.getY()).append("[v");
                    if (offset < videoStepCount - 1) {
                        videoFilterGraph.append(offset);
                    }
                    videoFilterGraph.append("]");
                    offset++;
                }
                //Global Video speeds up
                if (offset > 0) {
                    videoFilterGraph.append(";[v").append(offset - 1).append("]");
                }
                // The speed step is always written. Example: a single file with no crop or scale
                // at rate 2.0 has videoStepCount 1 and offset 0, so the graph is
                // [0:v]setpts=0.5*PTS[v].
                videoFilterGraph.append(setptsArg);
                videoFilterGraph.append( 1.0/speedRate.getSpeedRate()).append("*PTS");
                videoFilterGraph.append("[v");
                if (offset < videoStepCount - 1) {
                    videoFilterGraph.append(offset);
                }
                videoFilterGraph.append("]");
                offset++;

                // speedChangeTotalDuration is the output length in milliseconds after the global
                // speed. It is used for the fade-out start, the mix looping and the native
                // duration. Example: 10000 ms at 1.25 gives 8000 ms.
                int speedChangeTotalDuration = (int) (1.0 * totalDuration / speedRate.getSpeedRate());
                if (useScale) {//--------------------------VideoScale---------------------------
                    if (offset > 0) {
                        videoFilterGraph.append(";[v").append(offset - 1).append("]");
                    }
                    videoFilterGraph.append(scaleFilter);
                    videoFilterGraph.append(scale.width);
                    videoFilterGraph.append("x");
                    videoFilterGraph.append(scale.height);
                    videoFilterGraph.append("[v");
                    if (offset < videoStepCount - 1) {
                        videoFilterGraph.append(offset);
                    }
                    videoFilterGraph.append("]");
                    offset++;
                }
                // Fade times are whole seconds from the output's start; the cut of one file trims
                // its input, so the clip's clock starts at 0 then too. Example: sped-up length 5000
                // and fade 1000 give fade out st=4.
                if (useVideoFade) { //--------------------------VideoFade-------------------------
                    if (offset > 0) {
                        videoFilterGraph.append(";[v").append(offset - 1).append("]");
                    }

                    videoFilterGraph.append("fade=t=in:st=0:d=");
                    videoFilterGraph.append(source.getVideoFadeDuration() /1000);
                    videoFilterGraph.append(",");

                    videoFilterGraph.append("fade=t=out:st=");
                    videoFilterGraph.append(( speedChangeTotalDuration - source.getVideoFadeDuration()) / 1000);
                    videoFilterGraph.append(":d=");
                    videoFilterGraph.append(source.getVideoFadeDuration() /1000);
                    videoFilterGraph.append("[v");
                    if (offset < videoStepCount - 1) {
                        videoFilterGraph.append(offset);
                    }
                    videoFilterGraph.append("]");
                }
                // videoStepCount is at least 1 here, so the else branch always runs.
                // useColourAdjust therefore ends up true and the video graph is always included in
                // filterGraph.
                if (videoStepCount == 0) {
                    videoFilterGraph.append("concat=n=1:v=1:a=0[v]");
                } else {
                    useColourAdjust = true;
                }

                //--------------------------Adjust the volume-------------------------
                if (useAudioVolume) {
                    // A source volume outside 0 to 2 is reset to 1.0 and written back to the
                    // caller's TranSource. Negative volumes never reach this step, since
                    // useAudioVolume needs 0 or more.
                    if (source.getAudioVolume() < 0 || source.getAudioVolume() > 2) {
                        source.setAudioVolume(1.0f);
                    }
                    // With no earlier audio step, the volume reads [0:a], the single source's
                    // audio. Example: a single file with volume 0.8 and speed 1.0 gives
                    // ;[0:a]volume=0.8[a0];[a0]atempo=1.0[aout].
                    if (audioOffset > 0) {
                        audioFilterGraph.append(";[a").append(audioOffset - 1).append("]");
                    } else {
                        audioFilterGraph.append(";[0:a]");
                    }
                    audioFilterGraph.append("volume=").append(source.getAudioVolume()).append("[a");
                    if (audioOffset < audioStepCount - 1) {
                        audioFilterGraph.append(audioOffset).append("]");
                    } else {
                        audioFilterGraph.append("out]");
                    }
                    audioOffset++;
                }

                //Global audio speed
                if (audioOffset > 0) {
                    audioFilterGraph.append(";[a").append(audioOffset - 1).append("]");
                } else {
                    audioFilterGraph.append(";[0:a]");
                }
                // atempo takes the rate itself while setpts used its inverse, so audio and video
                // change length by the same factor.
                audioFilterGraph.append(atempoArg);
                audioFilterGraph.append(speedRate.getSpeedRate());
                audioFilterGraph.append("[a");
                if (audioOffset < audioStepCount - 1) {
                    audioFilterGraph.append(audioOffset).append("]");
                } else {
                    audioFilterGraph.append("out]");
                }
                audioOffset++;

                //--------------------------Merge Audio-------------------------
                if (useAudioMerge) {
                    if (source.getAudioVolume() < 0 || source.getAudioVolume() > 2) {
                        source.setAudioVolume(1.0f);
                    }

                    if (mixAudio.getMixVolume() < 0 || mixAudio.getMixVolume() > 2) {
                        mixAudio.setMixVolume(1.0f);
                    }

                    if (audioOffset > 0) {
                        audioFilterGraph.append(";[a").append(audioOffset - 1).append("]");
                    } else {
                        audioFilterGraph.append(";[0:a]");
                    }

                    // The merge follows the speed step. The sped-up audio is resampled to 44100 Hz
                    // and scaled by the source volume into [ainner0]. Each mix copy gets afade,
                    // the same resampling and the mix volume, the copies are concatenated into
                    // [aloop], and amix with duration=first ends the result with [ainner0]. The
                    // mix copies are not sped up.
                    audioFilterGraph.append("aformat=sample_rates=44100,");
                    audioFilterGraph.append("volume=").append(source.getAudioVolume());
                    audioFilterGraph.append("[ainner0];");

                    // A mix fade that is negative or longer than the output becomes 0, which still
                    // writes afade steps, with d=0.
                    if (mixAudio.getFadeDuration() < 0 || mixAudio.getFadeDuration() > speedChangeTotalDuration) {
                        mixAudio.setFadeDuration(0);
                    }
                    // This is the same file that was parsed when mixAudio was handled.
                    MediaMetadata.MetaData metaData = new MediaMetadata().getMediaInfo(mixAudio.getFilePath());
                    int duration = metaData.duration;
                    // The mix file is repeated whole enough times to pass the output length.
                    // Example: a 25000 ms output and a 10000 ms mix give 25000/10000 + 1 = 3
                    // copies, which amix trims to the source length. A mix at least as long as the
                    // output is used once.
                    boolean mixShorterThanOutput = speedChangeTotalDuration > duration;
                    int loopCount = 1;

                    if (mixShorterThanOutput) {
                        loopCount = speedChangeTotalDuration / duration + 1;
                    }
                    mixLoopCount = loopCount;
                    if (mixAudio.getFadeDuration() >= 0) {
                        audioFadeChain.append("afade=t=in:st=0:d=")
                                .append(mixAudio.getFadeDuration() / 1000).append(",");
                        // Fades are whole seconds and apply to each copy, relative to that copy's
                        // start: a 10000 ms mix with a 2000 ms fade gives afade in d=2 and afade
                        // out st=8 in every copy.
                        audioFadeChain.append("afade=t=out:st=")
                                .append((metaData.duration - mixAudio.getFadeDuration()) / 1000).append(":d=")
                                .append(mixAudio.getFadeDuration() / 1000).append(",");
                        audioFadeChain.append("aformat=sample_rates=44100,volume=").append(mixAudio.getMixVolume());
                    } else {
                        mixAudio.setFadeDuration(0);
                    }

                    StringBuilder mixLabels = new StringBuilder();
                    mixLabels.append("");
                    for (int i=0; i<mixLoopCount; i++) {
                        StringBuilder mixInput = new StringBuilder();
                        StringBuilder mixLabel = new StringBuilder();
                        mixInput.append("");
                        // Mix inputs are numbered from num, the first index after the source
                        // inputs. mixLoopCount is passed to the native call as the number of
                        // copies.
                        mixInput.append("[").append(num + i).append(":a]");
                        mixLabel.append("[ainner").append(i + 1).append("]");
                        // The label list is space-separated, giving a result like [ainner1]
                        // [ainner2] concat=n=2:v=0:a=1[aloop].
                        mixLabels.append(mixLabel.toString()).append(" ");
                        audioFilterGraph.append(mixInput.toString()).append(" ");
                        audioFilterGraph.append(audioFadeChain.toString()).append(mixLabel.toString()).append(";");
                    }

                    //[ainner1] [ainner2] ... concat
                    audioFilterGraph.append(mixLabels.toString()).append(" ");
                    audioFilterGraph.append("concat=n=").append(mixLoopCount);
                    audioFilterGraph.append(":v=0:a=1").append(aloopLabel);

                    if (mixShorterThanOutput) {
                        audioFilterGraph.append(";[ainner0]").append(aloopLabel.toString());
                        audioFilterGraph.append("amix=inputs=2:duration=first:dropout_transition=2[aout]");
                    } else {
                        audioFilterGraph.append(";[ainner0]").append("[aloop]");
                        audioFilterGraph.append("amix=inputs=2:duration=first:dropout_transition=2[aout]");
                    }
                } else {
                    if (audioOffset == 0) {
                        audioFilterGraph.append(";[0:a]").append("concat=n=1:v=0:a=1[aout]");
                    }
                }

                // useColourAdjust was forced true above, so the video graph always comes first and
                // the audio graph, which starts with ';', follows it.
                if (useColourAdjust) {
                    filterGraph.append(videoFilterGraph);
                }
                filterGraph.append(audioFilterGraph);

                if (useTimeCut) {//---------------------------------VideoTimeCut----------------------------
                    // The cut start becomes an HH:MM:SS string with hours fixed at 00, and the
                    // duration becomes whole seconds. Example: start 75500 and duration 10500 ms
                    // give 00:01:15 and 10.
                    int min = timeCut.getStart()/ 1000/60;
                    int sec = timeCut.getStart() / 1000 % 60;
                    StringBuilder minString = new StringBuilder();
                    StringBuilder secString = new StringBuilder();
                    if (min < 10) {
                        minString.append("0").append(min);
                    } else {
                        minString.append(min);
                    }
                    if (sec < 10) {
                        secString.append("0").append(sec);
                    } else {
                        secString.append(sec);
                    }
                    seekTimeArgs.append("00").append(":").append(minString.toString()).append(":").append(secString.toString());
                    durationValueArgs.append(timeCut.getDuration()/1000);
                }

                // A missing or zero frame rate counts as 30 for the bitrate.
                if (maxFps <= 0) {
                    maxFps = 30;
                }
                // The bitrate in bits per second is 0.11 bits per pixel per frame. Example:
                // 720x1280 at 30 fps gives 921600*30*11/100 = 3,041,280. The long cast keeps large
                // sizes from overflowing int before the division.
                int bitrate = (int) ((long) outWidth * outHeight * maxFps * 11/100);
                LogUtil.instance().i("TranscodingImpl","outWidth = "+ outWidth+" outHeight = "+outHeight +"  set bitrate = "+bitrate);
                this.bitrateValue.append(bitrate);

                TranscodingNative.NativeCallBack callBack;
                // The progress callback is given to the native side before the run and detached
                // from the output object afterwards.
                if ((callBack = transcodePara.getOut().getCallBack()) !=  null) {
                    TranscodingNative.FfmpegTranscodingInit(callBack);
                }

                this.outputPath = transcodePara.getOut().getFilePath();
                // With one source its path is passed as the single file. With several, this is
                // null and the whole array is passed below.
                String multiFile = isMultiFile ? null : source.getFilePaths()[0];
                String strArgMixAudioFile = mixAudio == null ? null : mixAudio.getFilePath();
                LogUtil.instance().i("TranscodingImpl",String.format(Locale.getDefault(),"FfmpegShortVideoProcess \n" +
                        "single file = %b \n" +
                        "file name = %s \n" +
                        "multiFile = %b \n" +
                        "multiFile len = %d \n" +
                        "useAudioVolume = %b \n" +
                        "useAudioMerge = %b \n" +
                        "mixAudio path = %s \n" +
                        "loopCount = %d \n" +
                        "mOutFilePath = %s \n" +
                        "strArgNSStringI = %s \n" +
                        "strArgNSStringF = %s \n" +
                        "strArgNSStringY = %s \n" +
                        "strArgNSStringFilter = %s \n" +
                        "strArgFileterComplexTotalFile = %s \n" +
                        "strArgNSStringMAP = %s \n" +
                        "strArgNSStringBVB = %s \n" +
                        "strArgMergeAudioFileMapAout = %s \n" +
                        "strArgNSStringCV = %s \n" +
                        "strArgNSStringH264 = %s \n" +
                        "strArgNSStringPIXFMT = %s \n" +
                        "strArgNSStringI420 = %s \n" +
                        "strArgNSStringBV = %s \n" +
                        "strArgNSStringBitrate = %s\n" +
                        "useTimeCut = %b \n" +
                        "strArgNSStringSS = %s \n" +
                        "strArgNSStringBeginTS = %s \n" +
                        "strArgNSStringT = %s \n" +
                        "strArgNSStringDurationS = %s \n" +
                        "totalDuration = %d \n" +
                        "needTranscode = %b \n" +
                        "m_useHwEnc = %b \n" +
                        "m_useColourAdjust = %b \n" +
                        "has_audio = %b \n" +
                        "mYUVCallBack = %s",
                        !isMultiFile,
                        multiFile,
                        isMultiFile,
                        source.getFilePaths().length,
                        useAudioVolume,
                        useAudioMerge,
                        strArgMixAudioFile,
                        mixLoopCount,
                        this.outputPath,
                        inputArgs,
                        formatArgs,
                        overwriteArgs,
                        filterComplexArg,
                        filterGraph,
                        mapArgs,
                        videoOutLabel,
                        audioOutLabel,
                        videoCodecArgs,
                        encoderArgs,
                        pixelFormatArgs,
                        pixelFormatValue,
                        bitrateArgs,
                        bitrateValue,
                        useTimeCut,
                        seekArgs,
                        seekTimeArgs,
                        durationArgs,
                        durationValueArgs,
                        speedChangeTotalDuration/1000,
                        useColourAdjust,
                        false,
                        mediaCodec != null,
                        has_audio,
                        mediaCodec
                ));
                // The int result decides the outcome: 0 is success, and any other value deletes
                // the output and returns TRAN_PROCESS_ERROR. The duration passed is the sped-up
                // length in whole seconds.
                int ret = TranscodingNative.FfmpegShortVideoProcess(
                        !isMultiFile,
                        multiFile,
                        isMultiFile,
                        source.getFilePaths(),
                        source.getFilePaths().length,
                        false,
                            null,
                        false,
                            null,
                            0,
                            useAudioVolume,
                            useAudioMerge,
                            strArgMixAudioFile,
                            mixLoopCount,
                            this.outputPath,
                            inputArgs.toString(),
                            formatArgs.toString(),
                            overwriteArgs.toString(),
                            filterComplexArg.toString(),
                            filterGraph.toString(),
                            mapArgs.toString(),
                            videoOutLabel.toString(),
                            audioOutLabel.toString(),
                            videoCodecArgs.toString(),
                            encoderArgs.toString(),
                            pixelFormatArgs.toString(),
                            pixelFormatValue.toString(),
                            bitrateArgs.toString(),
                            bitrateValue.toString(),
                            useTimeCut,
                            seekArgs.toString(),
                            seekTimeArgs.toString(),
                            durationArgs.toString(),
                            durationValueArgs.toString(),
                            speedChangeTotalDuration/1000,
                            useColourAdjust,
                            false,
                            mediaCodec != null,
                            true,
                            mediaCodec
                        );

                if (callBack != null) {
                    transcodePara.getOut().setCallBack(null);
                }
                // The caller's watermark bitmaps are recycled here and can't be drawn after this
                // call. This runs only once the native call has returned, not on the
                // TRAN_PROCESS_ERROR path of a too small output.
                if (hasWaterMark) {
                    for (TranWaterMark waterMark:waterMarks) {
                        Bitmap bitmap = waterMark.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        waterMark.bitmapBuffer = null;
                    }
                }
                if (hasDynamicWater) {
                    // Dynamic watermark frames in the caller's array, the scaled replacements
                    // included, are recycled and their byte buffers dropped.
                    for (Bitmap bitmap:dynamicWater.getBitmapArray()) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    dynamicWater.bufferArray = null;
                }
                // A partial output from a failed run is deleted, so no truncated file is left at
                // the output path.
                if (ret != 0) {
                    File file = new File(this.outputPath);
                    if (file.exists() && !file.delete()) {
                        LogUtil.instance().w("TranscodingImpl","delete "+ this.outputPath+" failed");
                    }
                    LogUtil.instance().i("TranscodingImpl","doShortVideoProcess failed ret = "+ ret);
                    code = TRAN_PROCESS_ERROR;
                } else {
                    LogUtil.instance().i("TranscodingImpl","doShortVideoProcess success");
                    code = SUCCESS;
                }
            }
        }

        // This runs for every outcome once isProcessing is set, so native state and mediaCodec
        // are released and the busy flag cleared.
        uninitTranscoding();
        isProcessing = false;
        return code;
    }

    /**
     * Interrupts a running transcode and deletes its output file, and does nothing when none is
     * running. outputPath is set only just before the native call, so a stop during the earlier
     * setup finds it null and deletes nothing.
     */
    @Override
    public void stopVODProcess() {
        LogUtil.instance().i("TranscodingImpl","---------------   stopVODProcess   ------------------ ");
        if (!VerifyManager.Holder.INSTANCE.verified) {
            LogUtil.instance().e("TranscodingImpl","stopVODProcess but not verify : ");
            return;
        }
        if (isProcessing) {
            LogUtil.instance().i("TranscodingImpl","FfmpegTranscodingInterrupt");
            TranscodingNative.FfmpegTranscodingInterrupt();
            if (outputPath != null) {
                File file = new File(outputPath);
                if (!file.delete()) {
                    LogUtil.instance().w("TranscodingImpl","delete "+ outputPath+" failed");
                }
            }
        }
    }

    /**
     * Re-encodes the input's video in batches listed in frameCounts, each starting at the matching
     * key frame time. A batch is decoded into offscreen textures and then drawn to the encoder in
     * reverse decode order, with timestamps taken from the track duration minus sample times. Only
     * one batch of frames is held at a time. Progress counts each frame twice, once when decoded
     * and once when encoded.
     */
    @Override
    public int videoReverse(VideoReversePara para) {
        LogUtil.instance().i("TranscodingImpl","---------------   videoReverse   ------------------ ");
        if (!VerifyManager.Holder.INSTANCE.verified) {
            LogUtil.instance().e("TranscodingImpl","videoReverse but not verify : ");
            return VERIFY_FAILED;
        }
        if (para == null || para.getFileInPath() == null || para.getFileOutPath() == null) {
            LogUtil.instance().e("TranscodingImpl","videoReverse videoReversePara == null or source file == null or out file == null ");
            return TRAN_PARA_NULL;
        }
        if (isReversing) {
            LogUtil.instance().e("TranscodingImpl","videoReverse request cancel,videoReverse now ");
            return TRAN_PRE_IS_NOT_FINISH;
        }
        LogUtil.instance().i("TranscodingImpl",para.toString());

        String outputPath = para.getFileOutPath();
        // isReversing is raised only after the output directory exists. From that point the init
        // failure path below clears it again.
        boolean directoryCreateFlag = ImageUtils.createDirs(null, outputPath);
        if (!directoryCreateFlag) {
            LogUtil.instance().e("TranscodingImpl","videoReverse create out file path failed : "+outputPath);
            return TRAN_OUT_FILE_CREATE_ERROR;
        }
        isReversing = true;
        ExtractorAndDecode codec = new ExtractorAndDecode();
        String inputPath = para.getFileInPath();
        TranscodingNative.NativeCallBack callBack = para.getCallBack();
        LogUtil.instance().i("ExtractorAndDecode", "init: " + inputPath + " outFilePath: " + outputPath);
        boolean codecInit;
        if (TextUtils.isEmpty(inputPath)) {
            LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, file is empty!");
            codecInit = false;
        } else {
            File inputFile = new File(inputPath);
            if (!inputFile.exists()) {
                LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, file is not exists!");
                codecInit = false;
            } else if (!inputFile.canRead()) {
                LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, file is unable to read!");
                codecInit = false;
            } else if (TextUtils.isEmpty(outputPath)) {
                LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, outPath is empty!");
                codecInit = false;
            } else {
                // Setup order matters: metadata and extractor first, then the decoder, sample
                // indexing only after a successful decoder init, and then the encoder sized from
                // the metadata. Any exception here, a null metadata included, counts as an init
                // failure.
                try {
                    codec.nativeCallback = callBack;
                    codec.metadata = new MediaMetadata().getMediaInfo(inputPath);
                    LogUtil.instance().i("ExtractorAndDecode", codec.metadata.toString());
                    codec.extractor = new MediaExtractor();
                    codec.extractor.setDataSource(inputPath);
                    codecInit = codec.initDecoder();
                    if (codecInit) {
                        codec.indexSamples();
                    }
                    codec.encodeAndMuxer = new EncodeAndMuxer(outputPath, false);
                    int width = codec.metadata.width;
                    int height = codec.metadata.height;
                    // The encoder gets the displayed size, with width and height swapped for a 90
                    // or 270 rotation.
                    if (codec.metadata.rotation == 90 || codec.metadata.rotation == 270) {
                        width = codec.metadata.height;
                        height = codec.metadata.width;
                    }
                    // A missing fps is estimated as the sample count over the duration in seconds,
                    // plus one. Example: 300 samples over 10000 ms give 31.
                    if (codec.metadata.fps == 0) {
                        codec.metadata.fps = (int) (codec.sampleTimes.size() / (codec.metadata.duration / 1000.0F)) + 1;
                    }
                    codec.encodeAndMuxer.width = width;
                    codec.encodeAndMuxer.height = height;
                    codec.encodeAndMuxer.frameRate = codec.metadata.fps;
                    codec.encodeAndMuxer.bitRate = codec.metadata.bitrate;
                    codec.encodeAndMuxer.start();
                } catch (Exception e) {
                    codecInit = false;
                }
            }
        }
        if (!codecInit) {
            LogUtil.instance().e("TranscodingImpl","videoReverse ExtractorAndDecode init failed");
            isReversing = false;
            return TRAN_SOURCE_FILE_PARSE_ERROR;
        }
        int sampleFrameCounts = codec.frameCounts.size();
        // duration is the track duration in microseconds from the decoder's MediaFormat. Each
        // output timestamp is this value minus a sample time.
        long duration = codec.format.getLong(MediaFormat.KEY_DURATION);
        int offset = 1;
        // Each frame advances progress twice, so total is twice the sample count and offset runs
        // from 1 up to that total.
        int total = codec.sampleTimes.size()*2;
        // startTime is the wall clock in microseconds and is the base of every presentation time
        // given to drawFrame.
        long startTime = System.nanoTime()/1000;  // 微秒

        for (int k=0; k < sampleFrameCounts; k++) {
            int frameCounts = codec.frameCounts.get(k);

            // The frames of the previous batch are released before this batch is allocated, one
            // framebuffer and one texture per frame at the decode surface size.
            codec.decodeSurface.releaseFrames();
            codec.decodeSurface.frames = new LinkedList<>();


            for (int i = 0; i < frameCounts; i++) {
                int[] framebuffers = new int[1];
                int[] textures = new int[1];
                FrameInfoReader.createFrameBuffer(framebuffers, textures, codec.decodeSurface.width, codec.decodeSurface.height);
                DecodeSurface.Frame frame = new DecodeSurface.Frame();
                frame.framebuffer = framebuffers[0];
                frame.texture = textures[0];
                codec.decodeSurface.frames.add(frame);
            }

            // Each batch restarts decoding at its key frame: seek, flush, and a reset of the
            // end-of-stream and started flags, so the loop below reads from that point.
            long keyFrameTime = codec.keyFrameTimes.get(k);
            codec.extractor.seekTo(keyFrameTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            codec.codec.flush();
            codec.inputEos = false;
            codec.outputEos = false;
            codec.started = false;

            List<ExtractorAndDecode.Sample> samples = new LinkedList<>();
            // The first frameCounts entries of sampleTimes are this batch's times. removeAll takes
            // them out, so the next batch starts at the following entries, and the reversed copy
            // pairs the i-th decoded frame with the i-th time from the end of the batch.
            List<Long> sampleKeys = new LinkedList<>(codec.sampleTimes.subList(0, frameCounts));
            codec.sampleTimes.removeAll(sampleKeys);
            Collections.reverse(sampleKeys);

            for (int i = 0; i < frameCounts; i++) {
                ExtractorAndDecode.Sample sample = codec.new Sample();
                DecodeSurface.Frame frame = null;
                // Each pass feeds at most one input sample and polls once for output. The loop
                // repeats until one output buffer has been released, so each outer iteration takes
                // one decoded frame.
                do {
                    if (!codec.inputEos) {
                        // Timeouts are 10000 µs, MediaCodec's unit. A negative index only means no
                        // buffer was free yet.
                        int sampleIndex = codec.codec.dequeueInputBuffer(10000);
                        if (sampleIndex >= 0) {
                            ByteBuffer buffer;
                            if (ImageUtils.sdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                buffer = codec.codec.getInputBuffer(sampleIndex);
                            } else {
                                buffer = codec.codec.getInputBuffers()[sampleIndex];
                            }
                            assert buffer != null;
                            int sampleSize = codec.extractor.readSampleData(buffer, 0); //返回当前帧的数据大小
                            // Past the end, readSampleData returns a negative size. The buffer is
                            // then queued empty with the end-of-stream flag, so the decoder drains
                            // its remaining frames.
                            if (sampleSize <= 0) { // end of stream
                                sampleSize = 0;
                                codec.inputEos = true;
                                LogUtil.instance().w("ExtractorAndDecode", "decodeFrame mInputEOF: ");
                            }
                            long timeStamp = codec.extractor.getSampleTime();
                            int flags = codec.extractor.getSampleFlags();
                            if (codec.inputEos) {
                                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            }
                            codec.codec.queueInputBuffer(sampleIndex, 0, sampleSize, timeStamp, flags);
                            codec.extractor.advance(); //下一帧数据
                        } else {
                            LogUtil.instance().w("ExtractorAndDecode","decoder dequeue input buffer error : "+sampleIndex);
                        }
                    }
                    //out    输出一帧数据到surface
                    if (!codec.outputEos) {
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        int result = codec.codec.dequeueOutputBuffer(bufferInfo, 10000);
                        // started is cleared on every poll and set only after a real output buffer
                        // is released, which ends the do-while.
                        codec.started = false;
                        switch (result) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                LogUtil.instance().i("ExtractorAndDecode", "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                LogUtil.instance().i("ExtractorAndDecode", "decode:INFO_OUTPUT_FORMAT_CHANGED");
                                MediaFormat newFormat = codec.codec.getOutputFormat();
                                LogUtil.instance().i("ExtractorAndDecode", "decode output new format:" + newFormat.toString());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                LogUtil.instance().d("ExtractorAndDecode", "decode:INFO_TRY_AGAIN_LATER");
                                break;
                            default: {
                                if (result >= 0) {
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        LogUtil.instance().w("ExtractorAndDecode", "decodeFrame mOutputEOF: ");
                                        codec.outputEos = true;
                                    }
                                    // Only non-empty buffers are rendered to the decode surface;
                                    // the frame is then fetched with nextFrame.
                                    boolean doRender = (bufferInfo.size != 0);
                                    codec.codec.releaseOutputBuffer(result, doRender);//true表示输出到surface
                                    codec.started = true;
                                    //获取surface数据
                                    frame = codec.decodeSurface.nextFrame();
                                } else {
                                    LogUtil.instance().e("ExtractorAndDecode","decoder dequeue output buffer error : "+result);
                                }
                            }
                            break;
                        }
                    }
                } while (!codec.started);
                // A null frame is left out of the batch but still advances progress.
                if (frame != null) {
                    sample.textureId = frame.texture;
                    sample.transformMatrix = frame.transformMatrix;
                    // Example: with a duration of 1,000,000 µs and a batch whose times are 0,
                    // 33,333 and 66,666, the decoded frames get 933,334, 966,667 and 1,000,000 in
                    // decode order.
                    sample.timeUs = duration - sampleKeys.get(i);
                    samples.add(sample);
                }
                if (codec.nativeCallback != null) {
                    codec.nativeCallback.progress(offset, total);
                }
                offset ++;
            }
            // Samples are drawn in reverse decode order, so the frame decoded last is encoded
            // first.
            Collections.reverse(samples);
            for (ExtractorAndDecode.Sample s:samples) {
                // Timestamps are offset by startTime, in µs.
                codec.encodeAndMuxer.drawFrame(s.textureId, s.transformMatrix, startTime + s.timeUs);
                if (codec.nativeCallback != null) {
                    codec.nativeCallback.progress(offset, total);
                }
                offset ++;
            }
        }
        // Decoder, extractor and encoder are released together, only after every batch has been
        // drawn.
        codec.release();
        isReversing=false;
        LogUtil.instance().i("TranscodingImpl","videoReverse finished");
        return SUCCESS;
    }

    /**
     * Only the context is dropped. Verification state is untouched, so verified calls still pass,
     * but VODProcess then skips effect setup.
     */
    @Override
    public void unInit() {
        LogUtil.instance().i("TranscodingImpl","---------------   unInit   ------------------ ");
        this.context = null;
    }

    /**
     * Runs at the end of every VODProcess once isProcessing is set. Clearing outputPath first
     * means a later stopVODProcess finds no file to delete; then the native transcoding state and
     * the effect codec are released.
     */
    public final void uninitTranscoding() {
        this.outputPath = null;
        LogUtil.instance().i("TranscodingImpl","FfmpegUninitTranscoding");
        TranscodingNative.FfmpegUninitTranscoding();
        if (mediaCodec != null) {
            mediaCodec.release();
            mediaCodec = null;
        }
    }




}
