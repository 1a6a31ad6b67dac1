/*
 * Turns each incoming push message into a notification on the "news" channel that opens something
 * when tapped. The title and body come from the message's notification part, which is built lazily
 * from the data bundle when it is absent. If that part lacks them, they come from the "title" and
 * "body" data entries. A message with no title from either source is dropped. An http or https
 * "url" entry is opened with a view intent, and any other message opens MainActivity. A token
 * refresh is logged and then passed to CameraUtil.registerToken.
 */
package app.obvatra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.obvatra.mg.R;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Locale;

import unnamed.BigTextStyle;
import unnamed.ByteBufferPool;
import unnamed.CameraUtil;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.NotificationParams;
import unnamed.PushMessage;

public final class Push extends FirebaseMessagingService {

    @Override public final void onMessageReceived(PushMessage message) {
        // Title and body come from the notification part, else from the data part.
        Bundle bundle = message.bundle;
        // The notification part is built from the bundle at most once and stored on the message,
        // so later reads reuse message.notification.
        if (message.notification == null && NotificationParams.isNotification(bundle)) {
            message.notification = new ByteBufferPool(new NotificationParams(bundle), (byte) 0);
        }
        ByteBufferPool notice = message.notification;
        String title;
        if (notice == null || (title = (String) notice.title) == null) {
            title = message.getData().getOrDefault("title", null);
            // Without a title from either source, nothing is posted and the message ends here.
            if (title == null) return;
        }
        // After the first block this check never fires: if the bundle qualified,
        // message.notification is already non-null; if it did not, it still does not.
        if (message.notification == null && NotificationParams.isNotification(bundle)) {
            message.notification = new ByteBufferPool(new NotificationParams(bundle), (byte) 0);
        }
        notice = message.notification;
        String body;
        if (notice == null || (body = (String) notice.body) == null) {
            body = message.getData().getOrDefault("body", null);
            // A missing body becomes empty text rather than dropping the message.
            if (body == null) body = "";
        }
        String url = message.getData().getOrDefault("url", null);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // On API 26 and later the channel must exist before posting. Creating it again on every
        // message updates its name to the currently chosen language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.prepare();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel name in the language picked in the app's settings, if any.
            String language = getSharedPreferences("obvatra", MODE_PRIVATE).getString("app.language", null);
            Resources resources;
            if (language == null) {
                resources = getResources();
            } else {
                Configuration configuration = new Configuration(getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(language));
                resources = createConfigurationContext(configuration).getResources();
            }
            manager.createNotificationChannel(
                    NotificationChannels.createNewsChannel(resources.getString(R.string.channel_news, new Object[0])));
        }

        Intent open;
        // Only http and https URLs open through ACTION_VIEW. Other schemes, or no url at all, fall
        // back to the main screen.
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            open = new Intent(this, MainActivity.class);
        }
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is title.hashCode(), so with FLAG_UPDATE_CURRENT a later message with
        // the same title overwrites the tap target of the earlier one.
        PendingIntent tap = PendingIntent.getActivity(this, title.hashCode(),
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);

        NotificationBuilder builder = new NotificationBuilder(this, "news");
        builder.notification.icon = R.drawable.ic_stat_obvatra;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(body);
        BigTextStyle style = new BigTextStyle();
        style.bigText = NotificationBuilder.limitLength(body);
        builder.setStyle(style);
        builder.contentIntent = tap;
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        try {
            // The notification id is also title.hashCode(). Two messages titled "News" share one
            // id, so the second replaces the first on screen.
            manager.notify(title.hashCode(), notification);
        } catch (Throwable cantPost) {
            // posting failed; the message is dropped
        }
    }

    @Override public final void onNewToken(String token) {
        Log.i("obvatra", "push token refreshed");
        CameraUtil.registerToken();
    }
}
