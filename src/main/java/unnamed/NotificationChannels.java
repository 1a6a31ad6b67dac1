package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notification channels (API 26 on) and the platform builders that post on them:
 * "staying" for the keep-alive service, "sharing" for sharing sessions, "news" for push messages
 * and "incoming_files" for transfer notices.
 */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    /** Called before a channel is created; the channels need nothing set up beforehand. */
    public static void prepare() {
    }

    public static NotificationChannel createStayingChannel(String name) {
        return new NotificationChannel("staying", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder stayingBuilder(Context context) {
        return new Notification.Builder(context, "staying");
    }

    public static NotificationChannel createSharingChannel(String name) {
        return new NotificationChannel("sharing", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "sharing");
    }

    public static NotificationChannel createNewsChannel(String name) {
        return new NotificationChannel("news", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** The incoming files channel: a transfer waits for the user's answer, so it alerts. */
    public static NotificationChannel channel(String name) {
        return new NotificationChannel("incoming_files", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, "incoming_files");
    }

    /** A transfer notice alerts before API 26 too, where no channel gives its importance. */
    public static Notification.Builder configure(Notification.Builder builder) {
        return builder.setPriority(Notification.PRIORITY_HIGH);
    }
}
