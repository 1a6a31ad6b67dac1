package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Puts a service in the foreground with a foreground service type (API 29 on): the sharing
 * service under notification id 7 with the types of its sessions, the keep-alive service under id
 * 8 as a connected device.
 */
public final class ForegroundHelper {
    private ForegroundHelper() {
    }

    public static void startForeground(Service service, Notification notification, int types) {
        service.startForeground(7, notification, types);
    }

    public static void startKeepAliveForeground(Service service, Notification notification) {
        service.startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
