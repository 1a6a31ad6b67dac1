package unnamed;

import android.os.Bundle;

import java.util.Map;

/**
 * One delivered push message: the extras it came with, its notification part once that is built
 * from them, and its data part.
 */
public final class PushMessage {
    public final Bundle bundle;
    public ByteBufferPool notification;
    private DataMap data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The sender's keys and values, without the ones the push service adds: the keys that start
     * with "google." or "gcm.", and "from", "message_type" and "collapse_key".
     */
    public Map<String, String> getData() {
        if (data == null) {
            DataMap map = new DataMap();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
