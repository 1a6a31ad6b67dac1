package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * Kind 0 runs on the renderer's thread when its camera session stops: the renderer lets its GL
 * state and surfaces go, then the latch opens.
 */
public final class LatchRunnable implements Runnable {
    public final PreviewRenderer renderer;
    public final CountDownLatch latch;
    public final int kind;

    public LatchRunnable(PreviewRenderer renderer, CountDownLatch latch, int kind) {
        this.renderer = renderer;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        renderer.release();
        latch.countDown();
    }
}
