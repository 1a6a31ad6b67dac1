package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Flutter engine's renderer. It makes surface producers backed by a real
 * SurfaceTexture and Surface; nothing is shown on a screen.
 */
public final class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    /** The argument is the producer's lifecycle kind; this stand-in keeps one surface for all. */
    public SurfaceProducer createSurfaceProducer(int lifecycle) {
        return new Producer(nextId.getAndIncrement());
    }

    private static final class Producer implements SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture;
        private final Surface surface;
        private boolean released;

        Producer(long id) {
            this.id = id;
            this.texture = new SurfaceTexture((int) id);
            this.surface = new Surface(texture);
        }

        @Override public long id() { return id; }

        @Override public void setSize(int width, int height) {
            texture.setDefaultBufferSize(width, height);
        }

        @Override public Surface getSurface() { return released ? null : surface; }

        /** This stand-in never takes a surface away, so it never has to call back. */
        @Override public void setCallback(Callback callback) {
        }

        @Override public void release() {
            if (released) return;
            released = true;
            surface.release();
            texture.release();
        }
    }
}
