package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * A hardware H.264 encoder fed through its input surface. Its drain thread (BackgroundWorker kind
 * 3) writes each access unit to the sharing session; the listener hears when that stops on its
 * own.
 */
public final class H264Encoder {
    /** An access unit delimiter NAL unit with its 4-byte start code. */
    public static final byte[] ACCESS_UNIT_DELIMITER = {0, 0, 0, 1, 9, (byte) 0xF0};

    public final MediaCodec codec;
    public final Surface inputSurface;
    public final String sessionHandle;
    public final FrameSink listener;
    public final Thread drainThread;
    public volatile boolean running;

    public H264Encoder(int width, int height, int bitrate, int frameRate, String sessionHandle, FrameSink listener) {
        this.sessionHandle = sessionHandle;
        this.listener = listener;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // A key frame every second, so the computer can start showing soon after it joins.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.inputSurface = codec.createInputSurface();
            codec.start();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
        this.running = true;
        this.drainThread = new Thread(new BackgroundWorker(3, this), "obvatra-encoder");
        drainThread.start();
    }

    /** Stops the drain thread first, so the codec is not released under it. */
    public final void release() {
        running = false;
        try {
            drainThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            codec.stop();
        } catch (Throwable ignored) {
        }
        codec.release();
        if (inputSurface != null) inputSurface.release();
    }

    // Rethrows the codec's checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
