package app.obvatra.bridge;

import app.obvatra.MainActivity;
import app.obvatra.files.NativeFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the file side of the native library libobvatra_bridge, which talks to the user's
 * computer. Its "computer side" is in memory: a run queues file requests (JSON text) and request
 * bodies, and reads the replies the app sends and whether sharing is on.
 */
@Implements(NativeFiles.class)
public class ShadowNativeFiles {

    /** One reply the app sent. */
    public static final class Reply {
        public final long id;
        public final String name;
        public final byte[] bytes;

        Reply(long id, String name, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.bytes = bytes;
        }
    }

    public static final Queue<String> requests = new ConcurrentLinkedQueue<>();
    public static final Map<Long, byte[]> bodies = new ConcurrentHashMap<>();
    public static final List<Reply> replies = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean sharing;

    /** The computer sends a file request: it is queued and the app is told, as the library does. */
    public static void send(String request) {
        requests.add(request);
        if (MainActivity.instance != null) MainActivity.instance.onRequests();
    }

    /** Replaces the static initializer, so the native library is not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(NativeFiles.class, "INSTANCE", ReflectionHelpers.callConstructor(NativeFiles.class));
    }

    @Implementation
    protected String next() {
        return requests.poll();
    }

    @Implementation
    protected byte[] body(long id) {
        return bodies.remove(id);
    }

    @Implementation
    protected void reply(long id, String name, byte[] bytes) {
        replies.add(new Reply(id, name, bytes));
    }

    @Implementation
    protected void sharing(boolean enabled) {
        sharing = enabled;
    }
}
