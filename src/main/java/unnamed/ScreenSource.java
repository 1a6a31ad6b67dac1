package unnamed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The screen of a sharing session: the granted media projection mirrors the screen into an
 * H.264 encoder. When the user ends the projection from the system, finish runs on its own
 * thread (BackgroundWorker kind 5) and the listener hears it.
 */
public final class ScreenSource extends MediaProjection.Callback implements Controllable {
    /** The longest side sent; larger screens are scaled down. */
    public static final int MAX_SIDE = 1920;
    public static final int BITRATE = 6_000_000;

    public final MediaProjection projection;
    public final String session;
    public final FrameSink listener;
    public final H264Encoder encoder;
    public final VirtualDisplay display;
    public boolean finished;

    public ScreenSource(Context context, MediaProjection projection, String session, FrameSink listener) {
        this.projection = projection;
        this.session = session;
        this.listener = listener;
        DisplayMetrics metrics = new DisplayMetrics();
        context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(metrics.widthPixels, metrics.heightPixels));
        // Encoders take even sizes only.
        int width = (int) (metrics.widthPixels * scale) & ~1;
        int height = (int) (metrics.heightPixels * scale) & ~1;
        this.encoder = new H264Encoder(width, height, BITRATE, 30, session, listener);
        // The callback must be registered before the virtual display is made.
        projection.registerCallback(this, new Handler(Looper.getMainLooper()));
        this.display = projection.createVirtualDisplay("obvatra-screen", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoder.inputSurface, null, null);
    }

    @Override
    public final void onStop() {
        new Thread(new BackgroundWorker(5, this), "obvatra-screen-stop").start();
    }

    /**
     * Lets the display, the encoder and the projection go, once. Only a stop that was not asked
     * for (the user ended the projection) is told to the listener.
     */
    public final void finish(boolean requested) {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        display.release();
        encoder.release();
        projection.unregisterCallback(this);
        projection.stop();
        if (!requested) listener.onStopped();
    }

    @Override
    public final void stop() {
        finish(true);
    }
}
