package unnamed;

import io.flutter.view.TextureRegistry;

/**
 * Gives a camera session's preview the surface of its Flutter texture while the engine has one,
 * and takes it back when the engine lets the surface go.
 */
public final class ProducerCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final CameraController camera;
    public final TextureRegistry.SurfaceProducer producer;
    public final int kind;

    public ProducerCallback(CameraController camera, TextureRegistry.SurfaceProducer producer, int kind, boolean cleanedUp) {
        this.camera = camera;
        this.producer = producer;
        this.kind = kind;
    }

    @Override
    public final void onSurfaceAvailable() {
        camera.setPreviewSurface(producer.getSurface());
    }

    @Override
    public final void onSurfaceCleanup() {
        camera.setPreviewSurface(null);
    }
}
