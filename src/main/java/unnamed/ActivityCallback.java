package unnamed;

import app.obvatra.MainActivity;

/**
 * Sends events to the Dart UI on the main thread: kind 0 the call state, kind 1 the decoded QR
 * codes and kind 2 the scanner's errors.
 */
public final class ActivityCallback implements EventChannel {
    public final MainActivity activity;
    public final int kind;

    public ActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void emit(Object event) {
        String method = kind == 0 ? "callState" : kind == 1 ? "qrCode" : "qrError";
        activity.runOnUiThread(() -> {
            SchedulerProvider channel = activity.channel;
            if (channel != null) channel.send(method, event, null);
        });
    }

    @Override
    public final void sendError(String message) {
        emit(message);
    }
}
