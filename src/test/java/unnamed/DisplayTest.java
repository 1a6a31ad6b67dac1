/*
 * Robolectric tests for the display channel methods. startDisplay creates a DisplaySession under
 * its session id in activity.displaySessions and answers with its texture's id. Its player reads
 * bytes queued in ShadowNativeSession and feeds a decoder tied to the texture's surface.
 * displayInput writes frames to the session, and stopDisplay or activity destruction stops each
 * session, recorded in ShadowNativeSession.finished. Reads and writes finish off the test thread,
 * so tests poll with waitFor.
 */
package unnamed;

import static app.obvatra.Dart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.obvatra.Dart;
import app.obvatra.MainActivity;
import app.obvatra.bridge.ShadowNativeSession;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The channel methods startDisplay, displayInput and stopDisplay, and the sessions stopped with the activity. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // ShadowNativeSession keeps static queues and lists, so they are reset before each launch
        // to keep tests apart.
        ShadowNativeSession.reset();
        controller = Dart.launch(null);
        activity = controller.get();
    }

    @After
    public void stopPlayers() {
        // Stops players that are still running after a test; stopped sessions have already left
        // the map.
        for (Object display : activity.displaySessions.values()) ((DisplaySession) display).player.stopPlaying();
    }

    @Test
    public void startDisplayShowsWhatTheComputerSendsOnItsTexture() throws Exception {
        DartSide.Answer answer = Dart.call(activity, "startDisplay", "session", "d1");

        DisplaySession display = (DisplaySession) activity.displaySessions.get("d1");
        assertEquals(display.texture.id(), answer.value);
        assertTrue(display.player.playing);
        assertNotNull(display.player.decoder);
        // The queue emptying shows the running player consumed the bytes from the session.
        ShadowNativeSession.queueRead("d1", new byte[]{0, 0, 0, 1, 9, 16});
        waitFor(() -> ShadowNativeSession.toRead.get("d1").isEmpty());
    }

    @Test
    public void theTexturesSurfaceGoingAndComingDropsAndRemakesTheDecoder() {
        Dart.call(activity, "startDisplay", "session", "d1");
        DisplaySession display = (DisplaySession) activity.displaySessions.get("d1");

        // Losing the surface drops the decoder, and its return builds a new one.
        display.listener.onSurfaceCleanup();
        assertNull(display.player.decoder);
        display.listener.onSurfaceAvailable();
        assertNotNull(display.player.decoder);
    }

    @Test
    public void displayInputSendsTheFramesToTheComputer() throws Exception {
        byte[] frames = {1, 2, 3};
        // The call is done at once even though session d1 was never started; the write itself
        // lands later, hence waitFor.
        assertTrue(Dart.call(activity, "displayInput", "session", "d1", "frames", frames).done);

        waitFor(() -> ShadowNativeSession.writtenBy("d1").size() == 1);
        assertArrayEquals(frames, ShadowNativeSession.writtenBy("d1").get(0));
    }

    @Test
    public void stopDisplayStopsAndForgetsTheSessionAndIgnoresAnUnknownOne() {
        Dart.call(activity, "startDisplay", "session", "d1");
        DisplaySession display = (DisplaySession) activity.displaySessions.get("d1");

        // An unknown session id still gets a done answer and is not reported as finished.
        assertTrue(Dart.call(activity, "stopDisplay", "session", "unknown").done);
        assertTrue(Dart.call(activity, "stopDisplay", "session", "d1").done);

        assertTrue(activity.displaySessions.isEmpty());
        assertFalse(display.player.playing);
        assertNull(display.player.decoder);
        assertNull(display.texture.getSurface());
        // Only d1 was finished, showing stopDisplay also released the texture surface and the
        // decoder.
        assertEquals(Arrays.asList("d1"), ShadowNativeSession.finished);
    }

    @Test
    public void destroyingTheActivityStopsEveryDisplay() {
        Dart.call(activity, "startDisplay", "session", "d1");
        Dart.call(activity, "startDisplay", "session", "d2");

        controller.pause().stop().destroy();

        assertTrue(activity.displaySessions.isEmpty());
        // Both sessions are finished, in the order they were started.
        assertEquals(Arrays.asList("d1", "d2"), ShadowNativeSession.finished);
    }
}
