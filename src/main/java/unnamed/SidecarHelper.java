/*
 * Reaches the window Sidecar through SidecarProvider. One method fetches the implementation for
 * the application context. The other reads and parses the API version, giving null when the string
 * is empty or the device lacks Sidecar.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;

public abstract class SidecarHelper {
    public static SidecarInterface getSidecarInterface(Context context) {
        return SidecarProvider.getSidecarImpl(context.getApplicationContext());
    }

    public static SidecarVersion getSidecarVersion() {
        try {
            String apiVersionString = SidecarProvider.getApiVersion();
            if (!TextUtils.isEmpty(apiVersionString)) {
                return CommonUtils.parseVersion(apiVersionString);
            }
        } catch (NoClassDefFoundError | UnsupportedOperationException error) {
            // Sidecar is not available on this device.
        }
        // Null covers both an empty version string and a device without Sidecar, so callers must
        // check for it.
        return null;
    }
}
