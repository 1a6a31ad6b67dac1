package unnamed;

import android.media.AudioManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Two roles in one class: the builder of an EventRecord (transportName, code, payload, times,
 * metadata) and the call monitor that follows the audio mode (listener, audioManager, handler,
 * state, poller, modeListener).
 */
public final class CallMonitor {
    public Object transportName;
    public Object code;
    public EventPayload payload;
    public Long eventMillis;
    public Long uptimeMillis;
    public Map metadata;

    public EventStream listener;
    public Object audioManager;
    public Object handler;
    public String state;
    public Object poller;
    public ModeChangeListener modeListener;

    public final CallMonitor addMetadata(String key, String value) {
        if (metadata == null) throw new IllegalStateException("Property \"autoMetadata\" has not been set");
        metadata.put(key, value);
        return this;
    }

    /** Every property but the code must be set. */
    public final EventRecord build() {
        String missing = (transportName == null ? " transportName" : "") + (payload == null ? " encodedPayload" : "")
                + (eventMillis == null ? " eventMillis" : "") + (uptimeMillis == null ? " uptimeMillis" : "")
                + (metadata == null ? " autoMetadata" : "");
        if (!missing.isEmpty()) throw new IllegalStateException("Missing required properties:" + missing);
        return new EventRecord((String) transportName, (Integer) code, payload, eventMillis, uptimeMillis, new HashMap(metadata));
    }

    /** Stops following the audio mode; no more events are sent. */
    public final void stop() {
        if (modeListener != null) ((AudioManager) audioManager).removeOnModeChangedListener(modeListener);
        modeListener = null;
        if (handler != null) ((Handler) handler).removeCallbacks((Runnable) poller);
    }
}
