/*
 * Robolectric tests that drive the activity's Flutter method channel for locate, watchCalls,
 * startRing and stopRing, then read the reply from the returned DartSide.Answer. Each test
 * launches a fresh activity and grants fine-location permission before anything else runs. The
 * shadow location manager supplies cached fixes or live ones, and the tests advance main-looper
 * time to reach the reuse window and the timeout. Answers that wait on a fix stay not done until
 * the looper runs the listener or timer, and call states pushed to Dart are read back from the
 * engine bridge.
 */
package unnamed;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import app.obvatra.Dart;
import app.obvatra.MainActivity;
import io.flutter.embedding.engine.dart.DartSide;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The channel methods locate, watchCalls, startRing and stopRing. */
@RunWith(RobolectricTestRunner.class)
public class CallsLocationTest {
    /**
     * Kept so the ringtone test can pause, stop and destroy the activity and check what the
     * lifecycle releases.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the activity's own LocationManager, so fixes set here are the ones the channel
     * handler sees.
     */
    private ShadowLocationManager location;

    @Before
    public void start() {
        controller = Dart.launch(null);
        activity = controller.get();
        location = shadowOf(activity.getSystemService(LocationManager.class));
        // Granted up front so every locate call reaches the provider, and locateAnswersWhyItCannot
        // revokes it later to reach the permission error.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Idles the main looper after each call so work the handler posted runs before the answer is
     * checked; answers waiting on a fix or timer remain not done.
     */
    private DartSide.Answer call(String method, Object... keysAndValues) {
        DartSide.Answer answer = Dart.call(activity, method, keysAndValues);
        shadowOf(getMainLooper()).idle();
        return answer;
    }

    /**
     * Longitude and accuracy are fixed so tests can check them, and the time is set ageMillis
     * before now; for example, 120_000 gives a fix two minutes old.
     */
    private static Location fix(double latitude, long ageMillis) {
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(2.5);
        fix.setAccuracy(7f);
        fix.setTime(System.currentTimeMillis() - ageMillis);
        return fix;
    }

    /** A stale cached fix; the clock moves past the 10 s for which Robolectric's getCurrentLocation reuses it. */
    private void staleFix() {
        location.setLastKnownLocation(GPS_PROVIDER, fix(10, 120_000));
        // Advancing 11 s rather than exactly 10 puts the clock strictly past the reuse window.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void locateAnswersAFreshCachedFix() {
        // A fix 5 s old counts as fresh, so locate answers at once from the cache.
        Location cached = fix(48.25, 5_000);
        location.setLastKnownLocation(GPS_PROVIDER, cached);
        Map<?, ?> answer = (Map<?, ?>) call("locate").value;
        assertEquals(48.25, answer.get("lat"));
        assertEquals(2.5, answer.get("lon"));
        assertEquals(7.0, answer.get("accuracy"));
        // The answer carries the fix's own time, not the time of the reply.
        assertEquals(cached.getTime(), answer.get("at"));
    }

    @Test
    public void locateWaitsForALiveFixAndAnswersOnce() {
        staleFix();
        DartSide.Answer answer = call("locate");
        // With only a stale fix cached, the handler cannot answer yet and waits for a live one.
        assertFalse(answer.done);
        location.simulateLocation(fix(51.5, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(51.5, ((Map<?, ?>) answer.value).get("lat"));
        // Clearing the value and then idling past the 20 s timeout shows that neither the timer
        // nor a second fix answers again once a fix has been sent.
        answer.value = null;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(answer.value);
    }

    @Test
    public void locateTimesOutAfterTwentySeconds() {
        staleFix();
        DartSide.Answer answer = call("locate");
        // At 19 s the call is still open; 2 s more takes the total to 21 s, past the 20 s
        // deadline.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(answer.done);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("No location was found in time.", ((Map<?, ?>) answer.value).get("error"));
    }

    @Test
    public void locateAnswersWhyItCannot() {
        // A fresh fix is cached, so the errors below come from the checks and not from a lack of
        // fix.
        location.setLastKnownLocation(GPS_PROVIDER, fix(1, 0));
        location.setLocationEnabled(false);
        assertEquals("Location is turned off.", ((Map<?, ?>) call("locate").value).get("error"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is still off here, so the "not allowed" reply shows that the permission error
        // wins when both apply.
        assertEquals("Location is not allowed.", ((Map<?, ?>) call("locate").value).get("error"));
    }

    @Test
    public void watchCallsSendsEachNewCallStateUntilOff() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        call("watchCalls", "on", true);
        // Three mode changes produce two entries: RINGTONE gives "ringing", IN_CALL gives
        // "active", and IN_COMMUNICATION adds no third entry.
        audio.setMode(AudioManager.MODE_RINGTONE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        shadowOf(getMainLooper()).idle();
        DartSide dart = activity.flutterEngine.engineBridge;
        assertEquals(Arrays.asList("ringing", "active"), dart.sentArguments("callState"));
        call("watchCalls", "on", false);
        // After watching is turned off, this change sends nothing and the recorded list stays as
        // before.
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("ringing", "active"), dart.sentArguments("callState"));
    }

    @Test
    public void ringtonePlaysFromStartRingUntilStopRingOrDestroy() {
        // Registers a 3000 ms clip with no preparation delay for the default ringtone URI, so the
        // shadow MediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        RingtonePlayer ringtone = (RingtonePlayer) activity.ringtonePlayer.get();
        call("startRing");
        // Captured before stopRing because stopping clears the player field.
        MediaPlayer player = ringtone.player;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        call("stopRing");
        assertNull(ringtone.player);
        // END means the stopped player was also released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        call("startRing");
        // A second ring is left playing, and destroying the activity must release it too.
        controller.pause().stop().destroy();
        assertNull(ringtone.player);
    }
}
