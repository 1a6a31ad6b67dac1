/*
 * Robolectric tests for MainActivity's start and its channel basics: intents that arrive at launch
 * are kept until Dart takes them, while intents that arrive later are sent to Dart straight away.
 * Other tests cover preferences, device facts, the battery feed and its pause, permission
 * requests, opening web links, and the screen and volume key handling while presenting. Each test
 * starts or launches the activity through the Dart helper and reads what native sent through the
 * engine bridge's sentArguments record.
 */
package app.obvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartSide;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start and the channel basics. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchLinkAndShareWaitForDartThenLaterOnesAreSent() throws Exception {
        // A launch link is kept for Dart: takeLink answers it once and null afterwards.
        MainActivity linked = Dart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("obvatra://pair/abc"))).get();
        assertEquals("obvatra://pair/abc", Dart.call(linked, "takeLink").value);
        assertNull(Dart.call(linked, "takeLink").value);
        // The engine's start-up pieces reach Dart: display metrics, the font prefetch, system UI changes.
        DartSide engine = linked.flutterEngine.engineBridge;
        assertNotNull(engine.displayMetrics);
        Dart.waitFor(() -> engine.fontManagerPrefetched);
        // The system UI change is delivered once the main looper runs and reaches Dart as one call
        // with a single-element list.
        linked.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(false)), engine.sentArguments("SystemChrome.systemUIChange"));

        // A share arriving at launch is kept the same way: takeShare answers its text once.
        MainActivity shared = Dart.launch(new Intent("app.obvatra.SHARED").putExtra("app.obvatra.text", "hello")).get();
        assertEquals(Collections.singletonMap("text", "hello"), Dart.call(shared, "takeShare").value);
        assertNull(Dart.call(shared, "takeShare").value);
        // After start, a share is sent to Dart at once, with repeated file paths dropped and the
        // first order kept.
        shared.onNewIntent(new Intent("app.obvatra.SHARED").putExtra("app.obvatra.files", new String[]{"/x/trip.jpg", "/x/notes.pdf", "/x/trip.jpg"}));
        assertEquals(Arrays.asList(Map.of("files", Arrays.asList("/x/trip.jpg", "/x/notes.pdf"))),
                shared.flutterEngine.engineBridge.sentArguments("share"));

        // A link with a webcam extra sends both the link and the camera id.
        shared.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obvatra://pair/def")).putExtra("app.obvatra.webcam", "cam1"));
        DartSide dart = shared.flutterEngine.engineBridge;
        assertEquals(Arrays.asList("obvatra://pair/def"), dart.sentArguments("link"));
        assertEquals(Arrays.asList("cam1"), dart.sentArguments("openWebcam"));
        // An https link is not a pairing link, so the link count stays at one.
        shared.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pair/x")));
        assertEquals(1, dart.sentArguments("link").size());
    }

    @Test
    public void prefsKeepOnlyAppKeys() {
        MainActivity activity = Dart.start();
        // Keys written directly to the prefs, such as "folder.files", are kept out of the "prefs"
        // answer.
        activity.getPrefs().edit().putString("folder.files", "x").apply();
        Dart.call(activity, "setPref", "key", "language", "value", "de");
        Dart.call(activity, "setPref", "key", "theme", "value", "dark");
        assertEquals(Map.of("language", "de", "theme", "dark"), Dart.call(activity, "prefs").value);
        // A null value removes the key rather than storing null.
        Dart.call(activity, "setPref", "key", "theme", "value", null);
        assertEquals(Map.of("language", "de"), Dart.call(activity, "prefs").value);
    }

    @Test
    public void deviceFacts() {
        MainActivity activity = Dart.start();
        Map<?, ?> paths = (Map<?, ?>) Dart.call(activity, "paths").value;
        assertEquals(activity.getFilesDir().getPath(), paths.get("support"));
        assertEquals(activity.getExternalFilesDir(null).getPath(), paths.get("external"));
        // The Settings device name is preferred; when it is blank the model name is used instead.
        Settings.Global.putString(activity.getContentResolver(), "device_name", "Desk phone");
        assertEquals("Desk phone", Dart.call(activity, "deviceName").value);
        Settings.Global.putString(activity.getContentResolver(), "device_name", "  ");
        assertEquals(Build.MODEL, Dart.call(activity, "deviceName").value);
        assertEquals("1.0.0 (1)", Dart.call(activity, "appVersion").value);
        Map<?, ?> size = (Map<?, ?>) Dart.call(activity, "screenSize").value;
        // The size is answered with the longer side as width.
        assertTrue((Integer) size.get("width") >= (Integer) size.get("height"));
        // Share protections are reported as "on" in this setup.
        assertEquals("on", Dart.call(activity, "shareProtections").value);
    }

    @Test
    public void batteryIsAnsweredAndSentOnlyWhileResumed() {
        // Level 45 out of scale 50 is answered as 45 × 100 / 50 = 90 percent, and status 2 as
        // charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50).putExtra("status", 2));
        ActivityController<MainActivity> controller = Dart.launch(null);
        MainActivity activity = controller.get();
        assertEquals(Map.of("level", 90, "charging", true), Dart.call(activity, "battery").value);
        DartSide dart = activity.flutterEngine.engineBridge;
        int sent = dart.sentArguments("battery").size();
        assertTrue(sent >= 1);
        // Idling 61 seconds while resumed gives exactly one more battery send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(sent + 1, dart.sentArguments("battery").size());
        // Pausing stops the timed sends, so five minutes later the count is unchanged.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(sent + 1, dart.sentArguments("battery").size());
        // A power change still sends the battery while paused, and a detached USB accessory sends
        // a null usbPort.
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_ACCESSORY_DETACHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent + 2, dart.sentArguments("battery").size());
        assertEquals(Collections.singletonList(null), dart.sentArguments("usbPort"));
    }

    @Test
    public void permissionRequestsAreAnsweredOnce() {
        MainActivity activity = Dart.start();
        // Both permissions start ungranted in Robolectric.
        assertEquals(Map.of("notifications", false, "camera", false), Dart.call(activity, "permissions").value);
        DartSide.Answer camera = Dart.call(activity, "requestPermission", "name", "camera");
        // The camera request waits for the system answer instead of answering at once.
        assertFalse(camera.done);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        Dart.call(activity, "requestCamera");
        // After requestCamera, the waiting camera request has been answered false.
        assertEquals(Boolean.FALSE, camera.value);

        MainActivity next = Dart.start();
        DartSide.Answer microphone = Dart.call(next, "requestPermission", "name", "microphone");
        // The granted result for RECORD_AUDIO answers the waiting microphone request true.
        next.onRequestPermissionsResult(48, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        assertEquals(Boolean.TRUE, microphone.value);
        shadowOf(next.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", false);
        // Without a rationale, requestCamera answers false and opens the app's settings page.
        assertEquals(Boolean.FALSE, Dart.call(next, "requestCamera").value);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(next).getNextStartedActivity().getAction());
        shadowOf(next.getApplication()).grantPermissions("android.permission.CAMERA");
        // An already granted permission is answered true at once.
        assertEquals(Boolean.TRUE, Dart.call(next, "requestPermission", "name", "camera").value);
        // Unknown or missing permission names are not implemented.
        assertTrue(Dart.call(next, "requestPermission", "name", "bluetooth").notImplemented);
        assertTrue(Dart.call(next, "requestPermission").notImplemented);
        // The first permissions visit answers true only once.
        assertEquals(Boolean.TRUE, Dart.call(next, "firstPermissionsVisit").value);
        assertEquals(Boolean.FALSE, Dart.call(next, "firstPermissionsVisit").value);
    }

    @Test
    public void openUrlOnlyOpensWebLinks() {
        MainActivity activity = Dart.start();
        // Whitespace around the url is trimmed, and the link opens as a browsable view intent.
        assertEquals(Boolean.TRUE, Dart.call(activity, "openUrl", "url", "  https://example.com/a \n").value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/a"), opened.getData());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Non-web schemes are refused and nothing is started.
        assertEquals(Boolean.FALSE, Dart.call(activity, "openUrl", "url", "ftp://example.com/a").value);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Boolean.TRUE, Dart.call(activity, "developerOptions").value);
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void screenStaysOnAndVolumeKeysGoToDartWhilePresenting() {
        MainActivity activity = Dart.start();
        // The flag stays while presenting, even after session s1 stops asking for it.
        Dart.call(activity, "keepScreenOn", "session", "s1", "on", true);
        Dart.call(activity, "presentation", "on", true);
        Dart.call(activity, "keepScreenOn", "session", "s1", "on", false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // While presenting, volume keys are consumed and sent to Dart as "up" or "down".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Arrays.asList("up"), activity.flutterEngine.engineBridge.sentArguments("volumeKey"));
        Dart.call(activity, "presentation", "on", false);
        // Ending the presentation clears the flag, and volume keys are no longer sent.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, activity.flutterEngine.engineBridge.sentArguments("volumeKey").size());
    }
}
