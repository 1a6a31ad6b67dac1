package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a service that puts itself in the foreground (API 26 on).
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void startForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
