package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.obvatra.media.NativeSession;
import app.obvatra.media.ShareService;

import io.flutter.view.TextureRegistry;

import java.nio.ByteBuffer;

/**
 * Two roles in one class: kind 0 is the player of a display session, which shows what the
 * computer sends on a texture; kind 1 the sink of a sharing session in ShareService,
 * told when its capture stops or its camera is lost.
 */
public final class FrameSink {
    public final Object owner;
    public final String session;
    public final int kind;

    public FrameSink(Object owner, String session, int kind) {
        this.owner = owner;
        this.session = session;
        this.kind = kind;
    }

    /** Kind 1: the session's camera closed or failed; the session ends. */
    public final void onCameraLost() {
        Log.w("obvatra", "camera lost");
        onStopped();
    }

    /**
     * Kind 1: the capture ended without being asked to. ShareService (the owner) ends the session
     * on its main thread, if it still runs.
     */
    public final void onStopped() {
        ShareService service = (ShareService) owner;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service.sessions.containsKey(session)) service.stopSession(session);
        });
    }

    // Kind 0, the display player. The computer sends the session's screen as H.264 access units
    // (Annex B, as the sharing side writes them); a hardware decoder draws them on the texture.
    public volatile boolean playing;
    public TextureRegistry.SurfaceProducer texture;
    public Surface surface;
    public MediaCodec decoder;

    /** Shows the session on the texture's surface and starts reading what the computer sends. */
    public final void play(TextureRegistry.SurfaceProducer texture) {
        this.texture = texture;
        this.playing = true;
        attach(texture.getSurface());
        new Thread(this::readFrames, "obvatra-display").start();
    }

    /**
     * Makes the decoder anew on the surface, or drops it when the surface went away. Until a
     * decoder exists, what the computer sends is read and dropped.
     */
    public final synchronized void attach(Surface surface) {
        this.surface = surface;
        releaseDecoder();
        if (surface == null || !playing) return;
        try {
            // The size is only a first guess: the decoder takes the real one from the stream.
            MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
            codec.configure(MediaFormat.createVideoFormat("video/avc", 1920, 1080), surface, null, 0);
            codec.start();
            this.decoder = codec;
        } catch (Exception e) {
            Log.w("obvatra", "display decoder unavailable", e);
        }
    }

    public final synchronized void stopPlaying() {
        playing = false;
        releaseDecoder();
    }

    private void releaseDecoder() {
        MediaCodec codec = decoder;
        decoder = null;
        if (codec != null) codec.release();
    }

    /** Runs until the player stops. A read with nothing to give is tried again shortly. */
    private void readFrames() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (playing) {
            byte[] unit = NativeSession.INSTANCE.read(session);
            if (unit == null) {
                SystemClock.sleep(10);
                continue;
            }
            synchronized (this) {
                if (decoder == null) continue;
                try {
                    decode(unit, info);
                } catch (Exception e) {
                    // A decoder in error takes no more input: it is made anew on the same surface.
                    Log.w("obvatra", "display decoder failed", e);
                    attach(surface);
                }
            }
        }
    }

    /** Feeds one access unit, then renders every frame the decoder has ready. */
    private void decode(byte[] unit, MediaCodec.BufferInfo info) {
        int input = decoder.dequeueInputBuffer(10_000);
        // With no free input buffer the unit is dropped; the next key frame brings the screen back.
        if (input >= 0) {
            ByteBuffer buffer = decoder.getInputBuffer(input);
            buffer.clear();
            buffer.put(unit);
            decoder.queueInputBuffer(input, 0, unit.length, SystemClock.uptimeMillis() * 1000, 0);
        }
        int output;
        while ((output = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (output >= 0) {
                decoder.releaseOutputBuffer(output, true);
            } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The texture takes the size of the computer's screen, its crop when one is given.
                MediaFormat format = decoder.getOutputFormat();
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                if (format.containsKey("crop-right") && format.containsKey("crop-bottom")) {
                    width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
                    height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
                }
                texture.setSize(width, height);
            }
        }
    }
}
