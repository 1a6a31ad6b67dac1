/*
 * Robolectric tests for ShareService, which runs microphone, screen and camera sharing sessions
 * started by channel calls, and for the webcam controls of camera sessions. share() makes the
 * channel call and hands the started intent to one ServiceController that is reused for every call
 * in a test. ShadowNativeSession records what each session writes, which sessions finished and the
 * camera states sent to the computer, and it can queue incoming bytes. Cameras are described
 * through ShadowCameraManager before a session opens them, and the static shadow state is reset
 * before and after every test.
 */
package app.obvatra.media;

import static app.obvatra.Dart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;

import app.obvatra.Dart;
import app.obvatra.MainActivity;
import app.obvatra.bridge.ShadowNativeSession;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import unnamed.CameraController;

/** Sharing sessions (screen, microphone, camera) and the webcam controls. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started activity.
     */
    private final MainActivity activity = Dart.start();
    private ServiceController<ShareService> service;
    /**
     * Raised before each start command, so every command has its own start id.
     */
    private int startId;

    @Before
    @After
    public void stopService() {
        if (service != null) service.destroy();
        ShadowAudioRecord.clearSource();
        ShadowNativeSession.reset();
    }

    /** Calls the channel, then hands the service the intent the app started, as Android does. */
    private ShareService share(String method, Object... arguments) {
        // Every call used here must be answered at once.
        assertTrue(Dart.call(activity, method, arguments).done);
        Intent intent = shadowOf(activity).getNextStartedService();
        // The service is created only for the first intent; later intents reach the same instance,
        // as with repeated startService calls.
        if (service == null) service = Robolectric.buildService(ShareService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        return service.get();
    }

    private CameraController startCamera(String session) throws InterruptedException {
        share("startShare", "session", session, "kind", "camera", "peer", "Desk");
        // Sessions are kept in a static map by session id; the camera is usable only once its
        // capture session exists.
        CameraController camera = ShareService.webRtcSessions.get(session);
        waitFor(() -> camera.captureSession != null);
        return camera;
    }

    /** Waits for the computer side to get a camera state that passes the check, and answers it. */
    private static JSONObject waitForState(String session, Predicate<JSONObject> check) throws Exception {
        JSONObject[] last = new JSONObject[1];
        waitFor(() -> {
            // Only the last state sent for the session is checked, and none sent yet counts as not
            // passing.
            List<String> states = ShadowNativeSession.cameraStates.getOrDefault(session, Collections.emptyList());
            try {
                last[0] = states.isEmpty() ? null : new JSONObject(states.get(states.size() - 1));
            } catch (JSONException e) {
                // Malformed JSON fails the test instead of being polled again.
                throw new AssertionError(e);
            }
            return last[0] != null && check.test(last[0]);
        });
        return last[0];
    }

    private JSONObject webcamState(String session) throws Exception {
        return new JSONObject((String) Dart.call(activity, "webcamState", "session", session).value);
    }

    /** A camera whose video sizes are given as width, height and shortest frame time in ns. */
    private void addCamera(String id, int facing, Range<Integer>[] fpsRanges, long... sizes) {
        // Sizes come in triples, so the count is length / 3; values left over after the last full
        // triple are ignored.
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length / 3];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[sizes.length / 3];
        for (int i = 0; i < configurations.length; i++) {
            int width = (int) sizes[3 * i], height = (int) sizes[3 * i + 1];
            // Each size is an output configuration in the PRIVATE format, with its shortest frame
            // time as the minimum duration.
            configurations[i] = new StreamConfiguration(ImageFormat.PRIVATE, width, height, false);
            durations[i] = new StreamConfigurationDuration(ImageFormat.PRIVATE, width, height, sizes[3 * i + 2]);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // These ranges are the limits the webcam controls are clamped to: zoom 1 to 8 and exposure
        // −2 to 2.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        // Only output configurations and minimum durations are given; stall durations are empty
        // and other formats absent.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configurations, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        ShadowCameraManager cameras = shadowOf(activity.getSystemService(CameraManager.class));
        cameras.addCamera(id, characteristics);
    }

    @SuppressWarnings("unchecked")
    private void addSlowCamera(String id, int facing) {
        // 33,333,333 ns per frame is about 30 fps, the top of the 15–30 range, for both 1920x1080
        // and 1280x720.
        addCamera(id, facing, new Range[]{new Range<>(15, 30)}, 1920, 1080, 33_333_333L, 1280, 720, 33_333_333L);
    }

    @Test
    public void microphoneSessionWritesRecordedChunksUntilStopShare() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Fills every read with byte 5 and sleeps 10 ms, so chunks keep arriving while the
                // test waits.
                Arrays.fill(audioData, offset, offset + size, (byte) 5);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        ShareService shareService = share("startShare", "session", "m1", "kind", "microphone", "peer", "Desk", "peerId", "p1");
        ServiceInfo declared = activity.getPackageManager().getServiceInfo(new ComponentName(activity, ShareService.class), 0);
        // The manifest declares all three foreground service types, since one service runs every
        // kind of session.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, declared.getForegroundServiceType());
        Notification notice = shadowOf(shareService).getLastForegroundNotification();
        // The notice names the peer, and a microphone session has one action.
        assertEquals("Desk is using the microphone", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notice.actions.length);

        waitFor(() -> !ShadowNativeSession.writtenBy("m1").isEmpty());
        // The first chunk must be 960 bytes, all equal to the source's 5.
        byte[] chunk = new byte[960];
        Arrays.fill(chunk, (byte) 5);
        assertTrue(Arrays.equals(chunk, ShadowNativeSession.writtenBy("m1").get(0)));
        // activeShares reports the peerId argument as "peer", not the peer name.
        assertEquals(List.of(Map.of("session", "m1", "kind", "microphone", "peer", "p1")),
                Dart.call(activity, "activeShares").value);

        // Stopping the last session finishes it and the service stops itself.
        share("stopShare", "session", "m1");
        assertEquals(List.of("m1"), ShadowNativeSession.finished);
        assertTrue(shadowOf(shareService).isStoppedBySelf());
        assertEquals(List.of(), Dart.call(activity, "activeShares").value);
    }

    @Test
    public void aFailedWriteEndsTheSession() throws Exception {
        // With writes refused, the session ends by itself and is reported finished.
        ShadowNativeSession.accepting = false;
        ShareService shareService = share("startShare", "session", "m2", "kind", "microphone");
        waitFor(() -> shareService.sessions.isEmpty());
        assertEquals(List.of("m2"), ShadowNativeSession.finished);
    }

    @Test
    public void screenSessionWithoutConsentStops() {
        // A screen session with no consent ends at once, and the service stops itself.
        ShareService shareService = share("startShare", "session", "s1", "kind", "screen");
        assertTrue(shareService.sessions.isEmpty());
        assertEquals(List.of("s1"), ShadowNativeSession.finished);
        assertTrue(shadowOf(shareService).isStoppedBySelf());
    }

    @Test
    public void requestScreenCaptureKeepsTheConsentForTheSession() {
        DartSide.Answer answer = Dart.call(activity, "requestScreenCapture", "session", "s2");
        // The consent screen is started for a result, so the answer waits until the result
        // arrives.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(answer.done);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(Boolean.TRUE, answer.value);
        // The consent is kept under the session id until that session starts.
        assertTrue(ShareService.pendingProjections.containsKey("s2"));

        // The consent is used by the session's start; this one holds no projection, so it stops.
        share("startShare", "session", "s2", "kind", "screen");
        assertFalse(ShareService.pendingProjections.containsKey("s2"));
        assertEquals(List.of("s2"), ShadowNativeSession.finished);
    }

    @Test
    public void webcamSetAppliesControlsWithinTheCameraLimits() throws Exception {
        addSlowCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        CameraController camera = startCamera("c1");
        // A camera session's notice has two actions, one more than a microphone session's.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotification().actions.length);

        // Every value is past what the camera offers: zoom 9 over its 8, exposure 3 over 2, 60 fps
        // over its 30, and a manual focus and shade white balance the camera does not offer.
        Dart.call(activity, "webcamSet", "session", "c1", "controls",
                "{\"zoom\": 9, \"exposure\": 3, \"torch\": true, \"focus\": \"manual\", \"fps\": 60, \"white_balance\": \"shade\"}");
        // The torch is the check because the state that carries it comes after the controls are
        // applied.
        JSONObject state = waitForState("c1", sent -> sent.optBoolean("torch"));
        // webcamState answers the same state that was last sent to the computer.
        assertEquals(state.toString(), webcamState("c1").toString());
        // Past the camera's limits or not offered: the nearest it has.
        assertEquals(8.0, state.getDouble("zoom"), 0);
        assertEquals(2, state.getInt("exposure"));
        assertEquals("auto", state.getString("focus"));
        assertEquals("auto", state.getString("white_balance"));
        assertEquals(30, state.getInt("fps"));
        assertTrue(state.getBoolean("torch"));

        // The computer's controls come through the session.
        ShadowNativeSession.queueRead("c1", "{\"zoom\": 3}".getBytes());
        waitFor(() -> camera.zoomRatio == 3f);

        // A quarter turn of the device turns the back camera's image upright again.
        camera.orientationSensor.onOrientationChanged(100);
        waitFor(() -> camera.renderer.rotation == 180);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void frameRateAndSizeFollowWhatTheCameraReaches() throws Exception {
        // 60 fps only at 1280x720; the 4:3 size does not fit a 16:9 video.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Range[]{new Range<>(30, 30), new Range<>(60, 60)},
                1440, 1080, 16_666_667L, 1920, 1080, 33_333_333L, 1280, 720, 16_666_667L);
        CameraController camera = startCamera("c2");
        // The encoder in use now, to show it is replaced when the size changes.
        Object encoder = camera.encoder;

        // When 60 fps and width 1920 cannot both be had, the frame rate wins and the size drops to
        // 1280x720.
        Dart.call(activity, "webcamSet", "session", "c2", "controls", "{\"fps\": 60, \"width\": 1920}");
        JSONObject state = waitForState("c2", sent -> sent.optInt("fps") == 60);
        assertEquals(1280, state.getInt("width"));
        assertEquals(1280, state.getInt("camera_width"));
        // A new size needs a new encoder.
        assertNotSame(encoder, camera.encoder);

        // At 30 fps the camera can deliver the full 1920x1080.
        Dart.call(activity, "webcamSet", "session", "c2", "controls", "{\"fps\": 30, \"width\": 1920}");
        state = waitForState("c2", sent -> sent.optInt("width") == 1920);
        assertEquals(30, state.getInt("fps"));
        assertEquals(1920, state.getInt("camera_width"));
        assertEquals(1080, state.getInt("camera_height"));
    }

    @Test
    public void switchCameraFlipsTheLensAndALostCameraEndsTheSession() throws Exception {
        addSlowCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addSlowCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        CameraController camera = startCamera("c3");
        // The back camera is opened first.
        assertEquals("back", camera.currentLens.facing);

        // switchCamera goes to the service like startShare does.
        share("switchCamera", "session", "c3");
        // After the switch, the state names the front lens by its camera id "1".
        assertEquals("1", waitForState("c3", sent -> sent.optString("facing").equals("front")).getString("lens"));

        // A lost camera ends the session, and the service keeps no sessions.
        shadowOf(activity.getSystemService(CameraManager.class)).triggerDisconnect();
        waitFor(() -> ShadowNativeSession.finished.contains("c3"));
        assertTrue(service.get().sessions.isEmpty());
    }

    @Test
    public void webcamPreviewHandsTheCameraATexture() throws Exception {
        addSlowCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        startCamera("c4");
        // Turning the preview on answers a texture id as a Long, and asking again gives the same
        // id.
        Object id = Dart.call(activity, "webcamPreview", "session", "c4", "on", true).value;
        assertTrue(id instanceof Long);
        assertEquals(id, Dart.call(activity, "webcamPreview", "session", "c4", "on", true).value);
        // Turning it off answers null and releases the activity's texture producers.
        assertNull(Dart.call(activity, "webcamPreview", "session", "c4", "on", false).value);
        assertTrue(activity.textureProducers.isEmpty());
    }
}
