/*
 * Robolectric tests for the KeepAlive foreground service, the transfer notices posted through the
 * channel and the Push service that handles messaging intents. Robolectric does not run services
 * by itself, so each test builds the service from the intent the app started and runs its start
 * command. Notices are found by an id that is the hashCode of the transfer id or of the message
 * title. Answers and tokens that go back to Dart are read through the engine bridge's
 * sentArguments record.
 */
package app.obvatra;

import static app.obvatra.Dart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import app.obvatra.mg.R;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Keep-alive, transfer notices and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Application-wide objects shared by every test; the manager's shadow holds the posted
     * notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Delivers the intent to Push as Android does and waits until the service stops itself. */
    private void deliver(Intent intent) throws InterruptedException {
        // setClass sends the messaging intent to Push, and startCommand runs it with start id 1;
        // waiting for stopSelf makes sure handling is complete before any assertion.
        Push push = Robolectric.buildService(Push.class, intent.setClass(app, Push.class)).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(push).isStoppedBySelf());
    }

    private static Intent message(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        // Keys and values come in pairs; an odd count reads past the end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    private static String text(Notification notification, String key) {
        // Returns null when the extra is missing, so assertions compare plain strings.
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void keepAliveRunsInForegroundWithWakeLockOnlyWhenAwake() {
        MainActivity activity = Dart.start();
        // A stored language is written before keepAlive so the service starts with it; the
        // expected text is still read from the app's own resources.
        activity.getSharedPreferences("obvatra", 0).edit().putString("app.language", "en-GB").commit();
        // The call must be answered at once; the service itself only starts when the test runs it
        // below.
        assertTrue(Dart.call(activity, "keepAlive", "on", true).done);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAlive.class.getName(), started.getComponent().getClassName());

        // Builds the service from the started intent, since Robolectric only records the start.
        ServiceController<KeepAlive> controller = Robolectric.buildService(KeepAlive.class, started).create().startCommand(0, 1);
        KeepAlive service = controller.get();
        assertEquals(8, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.keep_alive_default), text(shown, Notification.EXTRA_TEXT));
        assertEquals("staying", shown.getChannelId());
        // With no "awake" argument the service takes a wake lock and holds it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // awake false must release the lock and clear the field, and the new text replaces the
        // shown one.
        Dart.call(activity, "keepAlive", "on", true, "text", "Waiting", "awake", false);
        // The second start intent goes to the same service instance with start id 2, as a repeated
        // startService would.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(lock.isHeld());
        assertNull(service.wakeLock);
        assertEquals("Waiting", text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TEXT));

        // Turning keep-alive off stops the service rather than leaving it running.
        Dart.call(activity, "keepAlive", "on", false);
        assertEquals(KeepAlive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void transferNoticeAnswersReachDartAndCancelNoticeRemovesIt() throws Exception {
        MainActivity activity = Dart.start();
        Dart.call(activity, "noticeTransfer", "transfer", "t1", "title", "Photos", "body", "3 files");
        // The notice id is the transfer id's hashCode, so later calls with "t1" address the same
        // notice.
        Notification notice = shadowOf(manager).getNotification("t1".hashCode());
        assertEquals("Photos", text(notice, Notification.EXTRA_TITLE));
        assertEquals("incoming_files", notice.getChannelId());
        assertEquals("Accept", notice.actions[0].title.toString());
        assertEquals("Decline", notice.actions[1].title.toString());

        // A second transfer gets its own notice; cancelNotice removes only that one.
        Dart.call(activity, "noticeTransfer", "transfer", "t2", "title", "Video");
        assertEquals(2, shadowOf(manager).size());
        Dart.call(activity, "cancelNotice", "transfer", "t2");
        assertNull(shadowOf(manager).getNotification("t2".hashCode()));

        // Each answer is broadcast to the manifest's TransferNotice.Answer.
        for (PendingIntent answer : Arrays.asList(notice.actions[1].actionIntent, notice.actions[0].actionIntent)) {
            // Decline is sent before Accept, so Dart must get the answers in that order.
            answer.send();
        }
        // The broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Answering a notice removes it, so neither notice is left.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(Arrays.asList(Map.of("transfer", "t1", "accept", false), Map.of("transfer", "t1", "accept", true)),
                activity.flutterEngine.engineBridge.sentArguments("transferAnswer"));
    }

    @Test
    public void pushMessagePostsNewsNotificationOpeningItsLink() throws Exception {
        // The "gcm.n.e" marker makes this a notification message; its notice id is the title's
        // hashCode.
        deliver(message("gcm.n.e", "1", "gcm.n.title", "Release", "gcm.n.body", "Version 2 is out", "url", "https://obvatra.app/news"));
        Notification news = shadowOf(manager).getNotification("Release".hashCode());
        assertEquals("news", news.getChannelId());
        assertEquals("Version 2 is out", text(news, Notification.EXTRA_TEXT));
        assertEquals("Version 2 is out", text(news, Notification.EXTRA_BIG_TEXT));
        // Tapping the notice opens the message's url in a view intent.
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://obvatra.app/news", tap.getDataString());
    }

    @Test
    public void dataOnlyMessagesReplaceBySameTitleAndUntitledOnesPostNothing() throws Exception {
        // Data-only messages use plain "title", "body" and "url" keys.
        deliver(message("title", "Tips", "body", "first", "url", "https://obvatra.app/tips"));
        // The same title replaces the shown one; a missing body is empty and an unknown url opens the app.
        deliver(message("title", "Tips", "url", "ftp://obvatra.app/tips"));
        // Both messages share a title, so the second replaced the first instead of adding a
        // notice.
        assertEquals(1, shadowOf(manager).size());
        Notification tips = shadowOf(manager).getNotification("Tips".hashCode());
        assertEquals("", text(tips, Notification.EXTRA_TEXT));
        // A url that is not a web link opens MainActivity instead.
        assertEquals(MainActivity.class.getName(), shadowOf(tips.contentIntent).getSavedIntent().getComponent().getClassName());

        // Keys the push service adds are not data, and the notification part needs its marker.
        deliver(message("body", "no title", "google.title", "x", "gcm.n.title", "y"));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void pushTokenAnswersTheTokenAndNewTokenSendsItToDart() throws Exception {
        MainActivity activity = Dart.start();
        // The first call may answer later, so it is waited for; a second call must give the same
        // token.
        DartSide.Answer first = Dart.call(activity, "pushToken");
        waitFor(() -> first.done);
        String token = (String) first.value;
        assertNotNull(token);
        DartSide.Answer again = Dart.call(activity, "pushToken");
        waitFor(() -> again.done);
        assertEquals(token, again.value);

        // A new token delivered to Push is sent to Dart and then becomes the answer to pushToken.
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "cR7x-new-token"));
        DartSide dart = activity.flutterEngine.engineBridge;
        waitFor(() -> !dart.sentArguments("pushToken").isEmpty());
        assertEquals(Arrays.asList("cR7x-new-token"), dart.sentArguments("pushToken"));
        DartSide.Answer refreshed = Dart.call(activity, "pushToken");
        waitFor(() -> refreshed.done);
        assertEquals("cR7x-new-token", refreshed.value);
    }
}
