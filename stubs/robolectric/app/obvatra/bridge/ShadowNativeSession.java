package app.obvatra.bridge;

import app.obvatra.media.NativeSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the session side of the native library libobvatra_bridge. Its "computer side" is
 * in memory: a run reads what each session wrote, the camera states and the finished sessions,
 * and queues what read returns. While accepting is false, writes fail as a closed session's do.
 */
@Implements(NativeSession.class)
public class ShadowNativeSession {

    public static final Map<String, List<byte[]>> written = new ConcurrentHashMap<>();
    public static final Map<String, List<String>> cameraStates = new ConcurrentHashMap<>();
    public static final Map<String, Queue<byte[]>> toRead = new ConcurrentHashMap<>();
    public static final List<String> finished = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean accepting = true;

    /** Replaces the static initializer, so the native library is not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(NativeSession.class, "INSTANCE", ReflectionHelpers.callConstructor(NativeSession.class));
    }

    /** The computer sends bytes that the session's next read returns. */
    public static void queueRead(String session, byte[] bytes) {
        toRead.computeIfAbsent(session, key -> new ConcurrentLinkedQueue<>()).add(bytes);
    }

    public static List<byte[]> writtenBy(String session) {
        return written.getOrDefault(session, Collections.emptyList());
    }

    @Implementation
    protected void cameraState(String session, String fields) {
        cameraStates.computeIfAbsent(session, key -> Collections.synchronizedList(new ArrayList<>())).add(fields);
    }

    /** Null when nothing is queued. */
    @Implementation
    protected byte[] read(String session) {
        Queue<byte[]> queue = toRead.get(session);
        return queue == null ? null : queue.poll();
    }

    @Implementation
    protected boolean write(String session, byte[] bytes) {
        if (!accepting) return false;
        written.computeIfAbsent(session, key -> Collections.synchronizedList(new ArrayList<>())).add(bytes);
        return true;
    }

    @Implementation
    protected void finish(String session) {
        finished.add(session);
    }

    @Resetter
    public static void reset() {
        written.clear();
        cameraStates.clear();
        toRead.clear();
        finished.clear();
        accepting = true;
    }
}
