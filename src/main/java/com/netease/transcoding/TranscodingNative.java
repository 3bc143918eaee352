/*
 * Builds ffmpeg command lines and runs them as child processes of the executable that Loader.load
 * provides; FfmpegShortVideoProcess blocks the calling thread until the run ends. Without a YUV
 * callback, one process writes the output, and its -progress lines on stdout drive the progress
 * callback. With a callback, a decode process feeds passFrames, which feeds an encode process, and
 * a third process then copies the video and audio into the output. Every started process is kept
 * in processes: start adds to it, and FfmpegTranscodingInterrupt and the end of a run destroy its
 * entries under the same lock. The interrupted flag stays set until FfmpegUninitTranscoding clears
 * it, and until then start refuses new processes.
 */
package com.netease.transcoding;

import com.netease.transcoding.util.LogUtil;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The bridge to the ffmpeg transcoder. A run hands the arguments and the filter graph that
 * TranscodingImpl built to the ffmpeg program. When a YUV callback is given, the graph's video comes
 * back as raw I420 frames, passes through lsVideoMediaCodec.YUVProcess and is encoded by a second
 * ffmpeg process; the audio is encoded by the first one and joined with the video at the end.
 */
public class TranscodingNative {
    private static final String TAG = "TranscodingNative";

    /**
     * current is whole seconds of output and is capped at total; a successful run ends with
     * progress(total, total).
     */
    public interface NativeCallBack {
        void progress(int current, int total);
    }

    /**
     * report copies this into a local before using it, because FfmpegUninitTranscoding may null it
     * from another thread.
     */
    public static volatile NativeCallBack callBack;
    /**
     * Guarded by its own monitor. start adds to it, the interrupt and the end of a run destroy
     * every entry, and only the end of a run clears it.
     */
    public static final List<Process> processes = new ArrayList<>();
    /**
     * Once set, start throws instead of launching, finish stops logging ffmpeg's messages, and the
     * run returns -2.
     */
    public static volatile boolean interrupted;

    /**
     * Only stores the callback; nothing is started here.
     */
    public static void FfmpegTranscodingInit(NativeCallBack nativeCallBack) {
        callBack = nativeCallBack;
    }

    /**
     * Also clears interrupted, which lets new processes start again after an interrupt.
     */
    public static void FfmpegUninitTranscoding() {
        callBack = null;
        interrupted = false;
    }

    /** Ends the running ffmpeg processes, so that the run returns non-zero. */
    public static void FfmpegTranscodingInterrupt() {
        // The flag is set inside the same lock that start holds, so each process is either already
        // in the list and destroyed here, or is never launched.
        synchronized (processes) {
            interrupted = true;
            for (Process process : processes) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Runs one transcode and blocks until it ends. The five reserved arguments, which the caller
     * always passes as false, null, false, null and 0, take no part. Returns 0 on success.
     */
    public static int FfmpegShortVideoProcess(boolean singleFile, String fileName, boolean multiFile, String[] multiFiles,
                                              int multiFileLen, boolean reservedFlag1, String reservedValue1,
                                              boolean reservedFlag2, String reservedValue2, int reservedCount,
                                              boolean useAudioVolume, boolean useAudioMerge, String mixAudioPath,
                                              int loopCount, String outFilePath, String argInput, String argFormat,
                                              String argOverwrite, String argFilterComplex, String filterGraph,
                                              String argMap, String videoOutLabel, String audioOutLabel,
                                              String argVideoCodec, String videoEncoder, String argPixelFormat,
                                              String pixelFormat, String argBitrate, String bitrate,
                                              boolean useTimeCut, String argSeek, String seekTime,
                                              String argDuration, String durationSeconds, int totalDuration,
                                              boolean needTranscode, boolean useHwEnc, boolean useColourAdjust,
                                              boolean hasAudio, lsVideoMediaCodec yuvCallBack) {
        // Input side of the command; -nostdin stops ffmpeg from reading the parent's stdin or
        // treating it as key presses.
        List<String> decode = new ArrayList<>();
        decode.add(ffmpegPath());
        decode.add("-hide_banner");
        decode.add("-nostdin");
        // A cut of one file trims its input, so the speed change applies to the cut part only. A
        // cut of several files trims every output of the run (the merged video and its audio).
        List<String> outputCut = new ArrayList<>();
        if (useTimeCut) {
            addTimeCut(singleFile ? decode : outputCut, argSeek, seekTime, argDuration, durationSeconds);
        }
        if (singleFile) {
            decode.add(argInput);
            decode.add(fileName);
        } else {
            // Only the first multiFileLen entries of multiFiles are used, each as its own input in
            // order, so they become inputs 0 to multiFileLen-1.
            for (int i = 0; i < multiFileLen; i++) {
                decode.add(argInput);
                decode.add(multiFiles[i]);
            }
        }
        // The music path is added loopCount times as separate inputs after the video inputs; with
        // loopCount 0 no music input is added even when useAudioMerge is set.
        if (useAudioMerge) {
            for (int i = 0; i < loopCount; i++) {
                decode.add(argInput);
                decode.add(mixAudioPath);
            }
        }
        decode.add(argFilterComplex);
        decode.add(filterGraph);

        // For example, out.MKV gives matroska; the YUV path passes this muxer on to the final
        // join.
        String format = formatOf(outFilePath);
        int ret;
        try {
            // Single-process case: the cut options, both mapped labels, the encoder settings, the
            // muxer and the output follow the filter graph, and -progress pipe:1 sends key=value
            // lines to stdout for runWithProgress.
            if (yuvCallBack == null) {
                decode.addAll(outputCut);
                decode.add(argMap);
                decode.add(videoOutLabel);
                decode.add(argMap);
                decode.add(audioOutLabel);
                addVideoEncoder(decode, argVideoCodec, videoEncoder, argPixelFormat, pixelFormat, argBitrate, bitrate);
                decode.add(argFormat);
                decode.add(format);
                decode.add(argOverwrite);
                decode.add("-progress");
                decode.add("pipe:1");
                decode.add(outFilePath);
                ret = runWithProgress(decode, totalDuration);
            } else {
                ret = runWithYuvCallBack(decode, outputCut, argInput, argMap, videoOutLabel, audioOutLabel, argVideoCodec, videoEncoder,
                        argPixelFormat, pixelFormat, argBitrate, bitrate, argFormat, format, argOverwrite,
                        outFilePath, totalDuration, yuvCallBack);
            }
        } catch (Exception e) {
            LogUtil.instance().e(TAG, "FfmpegShortVideoProcess failed", e);
            ret = -1;
        } finally {
            // Runs on every exit path. It destroys any process still alive, for example after an
            // exception while piping, and empties the list so the next run starts with none.
            synchronized (processes) {
                for (Process process : processes) {
                    process.destroyForcibly();
                }
                processes.clear();
            }
        }
        // An interrupt overrides the exit code of the killed processes. Results are therefore 0 on
        // success, -1 on an exception, -2 on an interrupt, or else ffmpeg's exit code.
        if (interrupted) {
            LogUtil.instance().w(TAG, "FfmpegShortVideoProcess interrupted");
            ret = -2;
        }
        // Sends a final total/total report, because the last progress line may fall short of the
        // full length.
        if (ret == 0 && callBack != null) {
            callBack.progress(totalDuration, totalDuration);
        }
        return ret;
    }

    /**
     * Mixes two buffers of 16-bit little-endian PCM sample by sample, each scaled by its volume and
     * the sum clipped, into out, and returns out.
     */
    public static byte[] audioMix(byte[] a, byte[] b, byte[] out, float volumeA, float volumeB) {
        // Only whole samples are mixed: the shortest of the three lengths, rounded down to even.
        // For example, lengths 7, 10 and 12 give 6 bytes (three samples), and bytes of out beyond
        // that are left as they were.
        int length = Math.min(Math.min(a.length, b.length), out.length) & ~1;
        for (int i = 0; i < length; i += 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign; the short cast
            // makes bytes 0x00 and 0x80 read as -32768.
            int sampleA = (short) ((a[i] & 0xff) | (a[i + 1] << 8));
            int sampleB = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            int mixed = Math.round(sampleA * volumeA + sampleB * volumeB);
            // Example: samples 30000 and 10000 at volume 1 sum to 40000, which is clipped to
            // 32767.
            mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
            // Written back little-endian, low byte first.
            out[i] = (byte) mixed;
            out[i + 1] = (byte) (mixed >> 8);
        }
        return out;
    }

    /**
     * Loader.load extracts the bundled ffmpeg program when needed and returns its path; every
     * command line starts with this path.
     */
    private static String ffmpegPath() {
        return Loader.load(ffmpeg.class);
    }

    private static void addTimeCut(List<String> args, String argSeek, String seekTime, String argDuration,
                                   String durationSeconds) {
        args.add(argSeek);
        args.add(seekTime);
        args.add(argDuration);
        args.add(durationSeconds);
    }

    private static void addVideoEncoder(List<String> args, String argVideoCodec, String videoEncoder,
                                        String argPixelFormat, String pixelFormat, String argBitrate, String bitrate) {
        args.add(argVideoCodec);
        args.add(videoEncoder);
        args.add(argPixelFormat);
        args.add(pixelFormat);
        args.add(argBitrate);
        args.add(bitrate);
    }

    /** The ffmpeg muxer for the output's file extension. */
    private static String formatOf(String path) {
        // Takes the text after the last dot, lower-cased; a path with no dot yields the whole
        // path, which falls through to mp4.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mkv":
                return "matroska";
            case "ts":
                return "mpegts";
            case "mov":
            case "flv":
            case "avi":
                return extension;
            default:
                return "mp4";
        }
    }

    private static Process start(List<String> args, File log) throws IOException {
        LogUtil.instance().i(TAG, "run: " + String.join(" ", args));
        synchronized (processes) {
            // Checked under the lock, so once an interrupt has run, no new process can be added to
            // a list that is no longer being destroyed.
            if (interrupted) {
                throw new IOException("interrupted");
            }
            // stderr goes to log so finish can show it; stdout stays a pipe, carrying progress
            // lines or frames.
            Process process = new ProcessBuilder(args).redirectError(log).start();
            processes.add(process);
            return process;
        }
    }

    /** Waits for the process and returns its exit code, logging ffmpeg's messages on failure. */
    private static int finish(Process process, File log) throws IOException, InterruptedException {
        // Blocks until the process exits. The log is read only for a non-zero code when the run
        // was not interrupted, since killed processes are expected to exit with failure.
        int code = process.waitFor();
        if (code != 0 && !interrupted) {
            LogUtil.instance().e(TAG, "ffmpeg exit " + code + ": " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        return code;
    }

    /** One ffmpeg process; progress from its -progress lines, in whole seconds of output. */
    private static int runWithProgress(List<String> args, int totalDuration) throws IOException, InterruptedException {
        // Temporary stderr file, deleted on every exit from this method.
        File log = File.createTempFile("ffmpeg", ".log");
        try {
            Process process = start(args, log);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Reads stdout to its end before waiting for exit, which also keeps ffmpeg from
            // blocking on a full pipe.
            while ((line = reader.readLine()) != null) {
                // out_time_us reads N/A before the first output timestamp. For example,
                // out_time_us=2500000 becomes 2500 ms, which is reported as second 2.
                if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    report(Long.parseLong(line.substring("out_time_us=".length())) / 1000, totalDuration);
                }
            }
            return finish(process, log);
        } finally {
            log.delete();
        }
    }

    /**
     * millis becomes whole seconds capped at totalDuration; negative times are dropped.
     */
    private static void report(long millis, int totalDuration) {
        NativeCallBack cb = callBack;
        if (cb != null && millis >= 0) {
            cb.progress((int) Math.min(millis / 1000, totalDuration), totalDuration);
        }
    }

    /**
     * The graph's video goes out of the first process as a YUV4MPEG stream. Each frame passes
     * through YUVProcess and goes on to the encoding process, while the first process encodes the
     * audio into a file of its own; the two are joined into the output at the end.
     */
    private static int runWithYuvCallBack(List<String> decode, List<String> outputCut, String argInput, String argMap, String videoOutLabel,
                                          String audioOutLabel, String argVideoCodec, String videoEncoder,
                                          String argPixelFormat, String pixelFormat, String argBitrate,
                                          String bitrate, String argFormat, String format, String argOverwrite,
                                          String outFilePath, int totalDuration, lsVideoMediaCodec yuvCallBack)
            throws IOException, InterruptedException {
        // Two logs, the first process's audio-only output and the encoded video, all temporary and
        // deleted in the finally block.
        File decodeLog = File.createTempFile("ffmpeg", ".log");
        File encodeLog = File.createTempFile("ffmpeg", ".log");
        File audio = File.createTempFile("audio", ".m4a");
        File video = File.createTempFile("video", ".mp4");
        try {
            // First output of the decode process: the video label as raw frames in pixelFormat,
            // sent to stdout. The cut options are added again before each output, because ffmpeg
            // output options apply only to the output that follows them.
            decode.addAll(outputCut);
            decode.add(argMap);
            decode.add(videoOutLabel);
            decode.add(argPixelFormat);
            decode.add(pixelFormat);
            // Without initEffect (no context) the size is unset and the graph's own size is kept.
            if (yuvCallBack.width > 0 && yuvCallBack.height > 0) {
                decode.add("-s");
                decode.add(yuvCallBack.width + "x" + yuvCallBack.height);
            }
            decode.add(argFormat);
            decode.add("yuv4mpegpipe");
            decode.add("pipe:1");
            decode.addAll(outputCut);
            decode.add(argMap);
            decode.add(audioOutLabel);
            decode.add(argFormat);
            decode.add("mp4");
            decode.add(argOverwrite);
            decode.add(audio.getPath());

            // The encoder reads the YUV4MPEG stream from stdin and writes an mp4 with video only.
            List<String> encode = new ArrayList<>();
            encode.add(ffmpegPath());
            encode.add("-hide_banner");
            encode.add(argFormat);
            encode.add("yuv4mpegpipe");
            encode.add(argInput);
            encode.add("pipe:0");
            addVideoEncoder(encode, argVideoCodec, videoEncoder, argPixelFormat, pixelFormat, argBitrate, bitrate);
            encode.add(argFormat);
            encode.add("mp4");
            encode.add(argOverwrite);
            encode.add(video.getPath());

            // Both processes start before any piping: the decoder's stdout feeds passFrames, which
            // writes into the encoder's stdin.
            Process decoder = start(decode, decodeLog);
            Process encoder = start(encode, encodeLog);
            // Closing the encoder's stdin when passFrames returns marks the end of the stream, so
            // the encoder can finish its file.
            try (OutputStream toEncoder = encoder.getOutputStream()) {
                passFrames(decoder.getInputStream(), toEncoder, totalDuration, yuvCallBack);
            } catch (IOException e) {
                // The decoder would block on a pipe nobody reads any more.
                LogUtil.instance().e(TAG, "frame pipe failed", e);
                decoder.destroyForcibly();
            }
            // The decoder's exit code is returned if it is non-zero, else the encoder's; the join
            // runs only when both are 0.
            int code = finish(decoder, decodeLog);
            int encodeCode = finish(encoder, encodeLog);
            if (code != 0 || encodeCode != 0) {
                return code != 0 ? code : encodeCode;
            }

            // Third process: video from input 0 and audio from input 1 are copied without
            // re-encoding into the muxer chosen from the output's extension.
            List<String> join = new ArrayList<>();
            join.add(ffmpegPath());
            join.add("-hide_banner");
            join.add("-nostdin");
            join.add(argInput);
            join.add(video.getPath());
            join.add(argInput);
            join.add(audio.getPath());
            join.add(argMap);
            join.add("0:v");
            join.add(argMap);
            join.add("1:a");
            join.add("-c");
            join.add("copy");
            join.add(argFormat);
            join.add(format);
            join.add(argOverwrite);
            join.add(outFilePath);
            // Reuses the decode log file for stderr; redirecting to a file overwrites what was
            // there.
            return finish(start(join, decodeLog), decodeLog);
        } finally {
            decodeLog.delete();
            encodeLog.delete();
            audio.delete();
            video.delete();
        }
    }

    /**
     * Copies a YUV4MPEG stream, running YUVProcess on each frame's I420 bytes with its index and
     * its time in milliseconds.
     */
    private static void passFrames(InputStream from, OutputStream to, int totalDuration, lsVideoMediaCodec yuvCallBack)
            throws IOException {
        DataInputStream in = new DataInputStream(from);
        // The stream header line, e.g. YUV4MPEG2 W640 H360 F25:1 ...; null means the decoder wrote
        // nothing.
        String header = readLine(in);
        if (header == null) {
            return;
        }
        int width = 0;
        int height = 0;
        double fps = 25;
        for (String token : header.split(" ")) {
            if (token.startsWith("W")) {
                width = Integer.parseInt(token.substring(1));
            } else if (token.startsWith("H")) {
                height = Integer.parseInt(token.substring(1));
            } else if (token.startsWith("F")) {
                String[] rate = token.substring(1).split(":");
                // For example, F30000:1001 gives about 29.97 fps; 25 is used when there is no F
                // token.
                fps = Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]);
            }
        }
        // The header passes through unchanged, with the newline that readLine strips added back.
        to.write((header + "\n").getBytes(StandardCharsets.US_ASCII));
        // Frame size for 4:2:0 planes: full luma plus two chroma planes at half width and half
        // height, rounded up. For 640x360 that is 230400 + 2 * 57600 = 345600 bytes.
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] frame = new byte[width * height + 2 * chroma];
        int index = 0;
        String frameHeader;
        // Each frame is a FRAME line followed by the frame bytes; a truncated last frame ends the
        // copy and is not passed on.
        while ((frameHeader = readLine(in)) != null) {
            try {
                in.readFully(frame);
            } catch (EOFException e) {
                break;
            }
            // Time comes from the frame index: index 50 at 25 fps is 2000 ms.
            long pts = Math.round(index * 1000 / fps);
            // The same array is written out afterwards, so changes the callback makes in place
            // reach the encoder.
            yuvCallBack.YUVProcess(index, pts, frame);
            to.write((frameHeader + "\n").getBytes(StandardCharsets.US_ASCII));
            to.write(frame);
            // In this mode, progress follows the frames handed to the encoder.
            report(pts, totalDuration);
            index++;
        }
    }

    /**
     * Reads bytes up to a newline, one char per byte. It returns null only at end of stream with
     * nothing read, so an empty line still yields a string.
     */
    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
