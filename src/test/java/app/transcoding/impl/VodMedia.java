package app.transcoding.impl;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test media made with the ffmpeg program, and what the host reports about them. */
final class VodMedia {

    /** Runs a program of the ffmpeg package and returns its standard output. */
    static byte[] run(Class<?> program, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Loader.load(program));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals("exit of " + command, 0, process.waitFor());
        return out.toByteArray();
    }

    /** An mp4 of the lavfi video (null: none) and audio (null: none) sources, registered with the host. */
    static String make(File dir, String name, String video, String audio, double seconds) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-hide_banner", "-nostdin", "-y"));
        if (video != null) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", video));
        }
        if (audio != null) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", audio));
        }
        args.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libopenh264", "-c:a", "aac"));
        String path = new File(dir, name).getPath();
        args.add(path);
        run(ffmpeg.class, args.toArray(new String[0]));
        register(path);
        return path;
    }

    /** Stream and format values of a file as ffprobe reads them (width, height, duration, codec_type...). */
    static Map<String, String> probe(String path) throws Exception {
        String text = new String(run(ffprobe.class, "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration,bit_rate", "-of", "default=nw=1", path));
        Map<String, String> values = new HashMap<>();
        for (String line : text.split("\n")) {
            String[] pair = line.trim().split("=", 2);
            if (pair.length == 2) {
                values.merge(pair[0], pair[1], (a, b) -> a + "," + b);
            }
        }
        return values;
    }

    /** Registers with the host's retriever what Android reports for the file. */
    static void register(String path) throws Exception {
        Map<String, String> p = probe(path);
        String types = p.get("codec_type");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        if (types.contains("audio")) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        if (types.contains("video")) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, p.get("width"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, p.get("height"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(p.get("duration")) * 1000)));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, p.get("bit_rate"));
    }

    /** The frame shown at the given second, as width * height rgb24 bytes. */
    static byte[] frame(String path, double second) throws Exception {
        return run(ffmpeg.class, "-v", "error", "-nostdin", "-ss", String.valueOf(second), "-i", path,
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    /** Mean absolute difference of two rgb24 frames inside the rectangle. */
    static double diff(byte[] a, byte[] b, int width, int x, int y, int w, int h) {
        long sum = 0;
        for (int row = y; row < y + h; row++) {
            for (int i = (row * width + x) * 3; i < (row * width + x + w) * 3; i++) {
                sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
            }
        }
        return (double) sum / (w * h * 3);
    }

    /** Root mean square of the file's audio, decoded to 16-bit mono. */
    static double audioRms(String path) throws Exception {
        byte[] pcm = run(ffmpeg.class, "-v", "error", "-nostdin", "-i", path, "-ac", "1", "-f", "s16le", "-");
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        return Math.sqrt(sum / Math.max(1, pcm.length / 2));
    }
}
