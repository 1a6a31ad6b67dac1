package unnamed;

import android.os.Bundle;

/**
 * The notification part of a push message as the push service puts it in the message's extras:
 * each field under "gcm.n." and its name, and "gcm.n.e" set to "1" on a message that has one.
 */
public final class NotificationParams {
    public final Bundle bundle;

    public NotificationParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e"));
    }

    /** A field of the notification part, such as "title" or "body"; null when not sent. */
    public String getString(String name) {
        return bundle.getString("gcm.n." + name);
    }
}
