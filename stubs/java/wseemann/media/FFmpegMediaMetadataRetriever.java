/*
 * Stand-in for FFmpegMediaMetadataRetriever, whose native libraries load only on Android. It has
 * the members that the plug-in calls and reads the metadata through Debian's ffprobe.
 */
package wseemann.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_FRAMERATE = "framerate";
    public static final String METADATA_KEY_VIDEO_CODEC = "video_codec";
    public static final String METADATA_KEY_AUDIO_CODEC = "audio_codec";
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_LANGUAGE = "language";

    private JsonObject probe;

    public void setDataSource(String path) throws IllegalArgumentException {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-of", "json", "-show_format", "-show_streams", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            JsonElement out = JsonParser.parseReader(new InputStreamReader(p.getInputStream()));
            if (p.waitFor() != 0 || !out.isJsonObject()) {
                throw new IllegalArgumentException("ffprobe cannot read " + path);
            }
            probe = out.getAsJsonObject();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Probes the file that the descriptor has open, through this process's /proc entry for it. */
    public void setDataSource(FileDescriptor fd) throws IllegalArgumentException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            setDataSource("/proc/" + ProcessHandle.current().pid() + "/fd/" + field.getInt(fd));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String extractMetadata(String key) {
        if (probe == null) {
            return null;
        }
        if (METADATA_KEY_DURATION.equals(key)) {
            String seconds = value(probe.getAsJsonObject("format"), "duration");
            return seconds == null ? null : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
        }
        if (probe.getAsJsonArray("streams") == null) {
            return null;
        }
        for (JsonElement element : probe.getAsJsonArray("streams")) {
            JsonObject stream = element.getAsJsonObject();
            String type = value(stream, "codec_type");
            if (METADATA_KEY_LANGUAGE.equals(key) && stream.has("tags")) {
                String language = value(stream.getAsJsonObject("tags"), "language");
                if (language != null) {
                    return language;
                }
            } else if (METADATA_KEY_AUDIO_CODEC.equals(key) && "audio".equals(type)) {
                return value(stream, "codec_name");
            } else if (METADATA_KEY_VIDEO_CODEC.equals(key) && "video".equals(type)) {
                return value(stream, "codec_name");
            } else if (METADATA_KEY_FRAMERATE.equals(key) && "video".equals(type)) {
                String[] rate = String.valueOf(value(stream, "avg_frame_rate")).split("/");
                if (rate.length == 2 && Double.parseDouble(rate[1]) != 0) {
                    double fps = Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]);
                    return fps == Math.rint(fps) ? String.valueOf((long) fps) : String.format("%.3f", fps);
                }
            }
        }
        return null;
    }

    public void release() {
        probe = null;
    }

    private static String value(JsonObject object, String name) {
        return object != null && object.has(name) ? object.get(name).getAsString() : null;
    }
}
