package io.flutter.view;

import android.view.Surface;

/**
 * Stand-in for the Flutter engine's texture registry: the app asks it for surfaces that the
 * Flutter UI shows as textures. Only the members the app calls are here.
 */
public interface TextureRegistry {

    /** A texture the app draws into through its Surface. */
    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        void setCallback(Callback callback);

        void release();

        /** Told when the surface can be drawn into and when it must be let go. */
        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
