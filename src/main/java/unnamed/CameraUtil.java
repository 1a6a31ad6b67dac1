package unnamed;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.util.Size;

import app.obvatra.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * List helpers, the camera size choice and the push token registration.
 */
public final class CameraUtil {
    private CameraUtil() {
    }

    public static NameList newNameList() {
        return new NameList();
    }

    /** The finished list. */
    public static NameList snapshot(NameList list) {
        return list;
    }

    /** The elements without repeats, first occurrence kept. */
    public static NameList distinct(NameList list) {
        return new NameList(new LinkedHashSet<>(list));
    }

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }

    /**
     * The camera size for a video of the target size. Sizes that reach the frame rate come first
     * (any size when none does); among those the target's shape wins, then a size at least as large
     * as the target, then the closest in area: for 1280x720, 1920x1080 beats 1440x1080 and
     * 3840x2160.
     */
    public static Size selectCameraSize(CameraCharacteristics characteristics, int fps, Size target) {
        List<Size> sizes = sizesForFps(characteristics, fps);
        if (sizes.isEmpty()) sizes = videoSizes(characteristics);
        return Collections.min(sizes, Comparator
                .comparing((Size size) -> (long) size.getWidth() * target.getHeight() != (long) size.getHeight() * target.getWidth())
                .thenComparing(size -> size.getWidth() < target.getWidth() || size.getHeight() < target.getHeight())
                .thenComparingLong(size -> Math.abs((long) size.getWidth() * size.getHeight() - (long) target.getWidth() * target.getHeight())));
    }

    /**
     * The camera's video sizes that reach the frame rate. A size whose shortest frame time is
     * unknown (0) counts; 16,666,667 ns still reaches 60 fps.
     */
    public static List<Size> sizesForFps(CameraCharacteristics characteristics, int fps) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> sizes = new ArrayList<>();
        for (Size size : videoSizes(characteristics)) {
            long frameNanos = map.getOutputMinFrameDuration(MediaCodec.class, size);
            if (frameNanos == 0 || Math.round(1e9 / frameNanos) >= fps) sizes.add(size);
        }
        return sizes;
    }

    private static List<Size> videoSizes(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map != null ? map.getOutputSizes(MediaCodec.class) : null;
        return sizes != null ? Arrays.asList(sizes) : new ArrayList<>();
    }

    /**
     * After a new push token, the running app's Dart side is sent the token as "pushToken" so it
     * registers it again. With no app running, Dart asks for it with pushToken when it starts.
     */
    public static void registerToken() {
        MainActivity activity = MimeTypes.activity;
        if (activity == null) return;
        BackgroundTasks.run(new TokenFetchTask(1, activity, new Callback() {
            @Override public void success(Object token) {
                activity.channel.send("pushToken", token, null);
            }

            @Override public void error(String code, String message, Object details) {
            }

            @Override public void notImplemented() {
            }
        }));
    }
}
