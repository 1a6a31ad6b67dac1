package unnamed;

import android.view.Surface;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the renderer's thread when the encoder is made anew: the renderer draws at the new size
 * into the new encoder's surface, then the latch opens.
 */
public final class ResizeRunnable implements Runnable {
    public final PreviewRenderer renderer;
    public final int width;
    public final int height;
    public final Surface surface;
    public final CountDownLatch latch;

    public ResizeRunnable(PreviewRenderer renderer, int width, int height, Surface surface, CountDownLatch latch) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.surface = surface;
        this.latch = latch;
    }

    @Override
    public final void run() {
        renderer.resize(width, height, surface);
        latch.countDown();
    }
}
