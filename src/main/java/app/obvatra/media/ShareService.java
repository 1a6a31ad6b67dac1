/*
 * Starts and stops capture sessions in response to START_SHARE, SWITCH_CAMERA and STOP_SHARE
 * intents that carry a "session" id. Starting a session records its kind and arguments, puts the
 * service in the foreground with types OR'ed across all live sessions, and then builds a screen,
 * microphone or camera capture. Screen capture uses a consent result placed in pendingProjections
 * beforehand. Each session gets a notification with a stop action, plus a switch action for
 * cameras. stopSession clears every per-session map and stops the capture, and once no sessions
 * remain it leaves the foreground and stops the service.
 */
package app.obvatra.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.obvatra.MainActivity;
import app.obvatra.mg.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapStorage;
import unnamed.CameraController;
import unnamed.CameraLens;
import unnamed.CollectionJoiner;
import unnamed.Controllable;
import unnamed.ControlListener;
import unnamed.Equality;
import unnamed.ForegroundHelper;
import unnamed.FrameSink;
import unnamed.MapFactory;
import unnamed.MicrophoneSource;
import unnamed.NotificationChannels;
import unnamed.ValuePair;
import unnamed.ScreenSource;
import unnamed.TaskRunnable;
import unnamed.TransferListener;

/**
 * Foreground service that runs screen, microphone and camera sharing sessions and shows their
 * ongoing notification.
 */
public final class ShareService extends Service {

    /** session id to the capture being served */
    public final LinkedHashMap<String, Controllable> sessions = new LinkedHashMap<>();

    /**
     * Holds the kind of each session, which is used to compute the foreground service types. An
     * entry is added before the capture starts, so a session that fails to start still leaves one
     * until stopSession removes it.
     */
    public final LinkedHashMap<String, String> sessionKinds = new LinkedHashMap<>();

    /** Session, kind and peer id of each started session, keyed by session id. */
    public static final ConcurrentHashMap<String, Map<String, Object>> sessionArgs = new ConcurrentHashMap<>();

    /** MediaProjection consent results awaiting a started session. */
    public static final LinkedHashMap<String, ValuePair> pendingProjections = new LinkedHashMap<>();
    /**
     * Camera controllers by session id, added when a camera session starts and removed in
     * stopSession.
     */
    public static final ConcurrentHashMap<String, CameraController> webRtcSessions = new ConcurrentHashMap<>();
    public static volatile TransferListener transferListener;

    /**
     * Intents without a "session" extra or an action are ignored. Every path returns
     * START_NOT_STICKY, so the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        String id = intent == null ? null : intent.getStringExtra("session");
        if (id == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "app.obvatra.START_SHARE":
                String kind = intent.getStringExtra("kind");
                if (kind == null) break;
                String peer = intent.getStringExtra("peer");
                // The displayed peer name defaults to the localized "your computer" string. The
                // stored "peer" argument is the separate peer_id extra, or "" when it is absent.
                if (peer == null) peer = localizedResources().getString(R.string.your_computer, new Object[0]);
                sessionArgs.put(id, MapFactory.mapOf(new ValuePair("session", id), new ValuePair("kind", kind),
                        new ValuePair("peer", Objects.toString(intent.getStringExtra("peer_id"), ""))));
                // "control" is handled like "screen": both need a media projection. Any kind other
                // than these and "microphone" is treated as a camera.
                boolean projection = kind.equals("screen") || kind.equals("control"),
                        microphone = kind.equals("microphone");
                String notice;
                if (projection) notice = localizedResources().getString(R.string.sharing_screen, peer);
                else notice = microphone ? localizedResources().getString(R.string.using_microphone, peer)
                        : localizedResources().getString(R.string.using_camera, peer);
                // The kind is recorded first so the type loop below includes the session being
                // started.
                sessionKinds.put(id, kind);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Notification notification = buildNotification(notice, id, kind.equals("camera"));
                    int types = 0;
                    // The foreground types are OR'ed over all live sessions, so screen plus
                    // microphone on API 30 gives 160. Camera and microphone types exist only from
                    // API 30.
                    for (String sessionKind : sessionKinds.values()) types |= switch (sessionKind) {
                        case "screen", "control" -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                        case "microphone" -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
                        default -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0;
                    };
                    // On API 29 a camera-only or microphone-only set of sessions yields 0, because
                    // those types map to 0 below API 30. In that case the media projection type
                    // (32) is used instead.
                    if (types == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                    ForegroundHelper.startForeground(this, notification, types);
                } else {
                    // Below API 29 every session uses notification id 7, so the latest session's
                    // notice replaces the earlier ones.
                    startForeground(7, buildNotification(notice, id, kind.equals("camera")));
                }
                FrameSink sink = new FrameSink(this, id, 1);
                try {
                    Controllable controllable;
                    if (projection) {
                        // The consent is removed, so each consent result serves one start only.
                        // Its first element is the result code and its second is the data intent.
                        ValuePair consent = pendingProjections.remove(id);
                        if (consent == null) throw new IllegalStateException("no screen capture consent");
                        MediaProjection granted = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                                .getMediaProjection(((Number) consent.first).intValue(), (Intent) consent.second);
                        if (granted == null) throw new IllegalStateException("screen capture refused");
                        controllable = new ScreenSource(this, granted, id, sink);
                    } else if (microphone) {
                        controllable = new MicrophoneSource(id, sink);
                    } else {
                        // The controller is registered in webRtcSessions and given its control
                        // listener before it is stored in sessions.
                        CameraController camera = new CameraController(this, id, sink);
                        webRtcSessions.put(id, camera);
                        camera.controlListener = new ControlListener(id, 1);
                        controllable = camera;
                    }
                    sessions.put(id, controllable);
                } catch (Exception captureBlocked) {
                    Log.w("obvatra", "couldn't start sharing", captureBlocked);
                    // The foreground notification is already up at this point, so stopSession is
                    // needed to undo it and to stop the service when no other session is live.
                    stopSession(id);
                }
                break;

            // Acts only when the session is a live CameraController. Any other session, or an
            // unknown id, does nothing.
            case "app.obvatra.SWITCH_CAMERA":
                Controllable session = sessions.get(id);
                CameraController live = session instanceof CameraController ? (CameraController) session : null;
                if (live == null) break;
                // A current lens facing "back" switches to "front"; any other facing, including
                // null, switches to "back".
                String facing = Equality.areEqual(live.currentLens.facing, "back") ? "front" : "back";
                for (CameraLens lens : live.lenses) {
                    if (Equality.areEqual(lens.facing, facing)) {
                        JSONObject request;
                        try {
                            request = new JSONObject().put("facing", facing);
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                        // The request, for example {"facing":"front"}, runs on the camera's
                        // handler. It is posted only if a lens with that facing exists; otherwise
                        // the switch is silently skipped.
                        live.handler.post(new TaskRunnable(0, live, request));
                        return START_NOT_STICKY;
                    }
                }
                break;

            case "app.obvatra.STOP_SHARE":
                stopSession(id);
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * The maps are cleared before the capture is stopped, and any error from stop is swallowed so
     * cleanup continues. The native finish runs even when no capture was stored, for example after
     * a failed start.
     */
    public final void stopSession(String id) {
        webRtcSessions.remove(id);
        sessionArgs.remove(id);
        sessionKinds.remove(id);
        Controllable capture = sessions.remove(id);
        if (capture != null) try { capture.stop(); } catch (Throwable ignored) {}
        NativeSession.INSTANCE.finish(id);
        if (sessions.isEmpty()) {
            // The service leaves the foreground and stops only when sessions is empty; other live
            // sessions keep it running.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Creates the sharing channel on API 26 and later, then builds an ongoing notification for one
     * session. Its request codes are id.hashCode() for stop, +1 for switch and +2 for open, so one
     * session's three pending intents never collide. FLAG_UPDATE_CURRENT refreshes them when the
     * same id is reused.
     */
    public final Notification buildNotification(String text, String id, boolean switchCamera) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.prepare();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    NotificationChannels.createSharingChannel(
                            localizedResources().getString(R.string.channel_sharing, new Object[0]))
            );
        }
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent main = new Intent(this, MainActivity.class);
        // Camera sessions pass their id to MainActivity in the "app.obvatra.webcam" extra.
        if (switchCamera) main.putExtra("app.obvatra.webcam", id);
        PendingIntent open = PendingIntent.getActivity(this, id.hashCode() + 2,
                main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags);
        PendingIntent stop = PendingIntent.getService(this, id.hashCode(),
                new Intent(this, ShareService.class).setAction("app.obvatra.STOP_SHARE").putExtra("session", id), flags);
        // On API 26 and later the builder comes from NotificationChannels.createBuilder; earlier
        // versions use a plain builder that has no channel.
        Notification.Builder note = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.createBuilder(this)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_stat_obvatra)
                .setContentTitle("Obvatra")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null,
                        BitmapStorage.getString(this, R.string.stop_sharing), stop).build());
        // The switch-camera action is added only for camera sessions.
        if (switchCamera) {
            PendingIntent swap = PendingIntent.getService(this, id.hashCode() + 1,
                    new Intent(this, ShareService.class).setAction("app.obvatra.SWITCH_CAMERA").putExtra("session", id), flags);
            note.addAction(new Notification.Action.Builder(null,
                    BitmapStorage.getString(this, R.string.switch_camera), swap).build());
        }
        return note.build();
    }

    // Resources in the language picked in the app's settings, if any.
    private Resources localizedResources() {
        // The language setting is read on every call. With no setting stored, the default
        // resources are used.
        String language = getSharedPreferences("obvatra", MODE_PRIVATE).getString("app.language", null);
        if (language == null) return getResources();
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        // A new configuration context is created on each call, so a changed language applies to
        // the next notification.
        return createConfigurationContext(configuration).getResources();
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override public final void onDestroy() {
        // Every remaining session is stopped, which also calls the native finish for each. The
        // loop runs over the list built from the keys because stopSession removes entries from
        // sessions.
        for (Object id : CollectionJoiner.toList(sessions.keySet())) stopSession((String) id);
        super.onDestroy();
    }

    // Throws the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the JSONException passes through unchanged. The return type only
        // lets the caller write "throw rethrow(e)".
        throw (T) thrown;
    }
}
