package unnamed;

import android.util.Size;

import java.util.concurrent.CountDownLatch;

/**
 * Kind 0 runs on the renderer's thread before a capture session is made: the renderer's camera
 * input takes the camera's size and sensor orientation, then the latch opens.
 */
public final class ConfigureRunnable implements Runnable {
    public final PreviewRenderer renderer;
    public final Size cameraSize;
    public final int sensorOrientation;
    public final CountDownLatch latch;
    public final int kind;

    public ConfigureRunnable(PreviewRenderer renderer, Size cameraSize, int sensorOrientation, CountDownLatch latch, int kind) {
        this.renderer = renderer;
        this.cameraSize = cameraSize;
        this.sensorOrientation = sensorOrientation;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        renderer.configure(cameraSize, sensorOrientation);
        latch.countDown();
    }
}
