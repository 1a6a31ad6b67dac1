package androidx.window.sidecar;

import android.content.Context;

/**
 * Stand-in for the window sidecar a device maker ships (a device feature): this is a device that
 * has none. It gives no sidecar, and asking its API version is an unsupported operation.
 */
public final class SidecarProvider {
    private SidecarProvider() {
    }

    public static SidecarInterface getSidecarImpl(Context context) {
        return null;
    }

    public static String getApiVersion() {
        throw new UnsupportedOperationException("This device has no window sidecar");
    }
}
