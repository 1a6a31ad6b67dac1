/*
 * One class plays several roles, chosen by the kind field fixed at construction. enqueueTask puts
 * a fixed key on a TaskContext's queue, registers a pending TaskSource under that key and may
 * start scheduling. getTaskResult turns a finished MessengerTask's Bundle into a string or an
 * IOException. createComponent returns a component picked by kind. Static helpers build exception
 * messages by string concatenation and throw them, with no return on any path.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class DispatchHelper implements RegistrarHook, FactoryHook, ComponentService, ComponentInterface {
    // Selects which behaviour the shared methods below perform.
    public final int kind;

    /**
     * Sets kind 22, which falls to the default branch of both getTaskResult and createComponent.
     */
    public DispatchHelper(CallMonitor monitor) {
        this.kind = 22;
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * The message comes first and the value is appended, so throwIOException(7, "code ") throws
     * "code 7", and a null value prints as "null".
     */
    public static void throwIOException(Object value, String message) throws IOException {
        throw new IOException(message + value);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentWithIndex(String message, int index, Object value) {
        throw new IllegalArgumentException(message + index + value);
    }

    /**
     * The parts join in argument order, so ("Index ", 5, " out of ", 3, ".") gives "Index 5 out of
     * 3.".
     */
    public static void throwIndexOutOfBounds(String message, int index, Object middle, int size, Object suffix) {
        throw new IndexOutOfBoundsException(message + index + middle + size + suffix);
    }

    public static void throwIllegalState(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    public static void throwIllegalStateError(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    public static void throwStateException(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    /**
     * NoSuchFieldException is checked, and sneakyThrow lets it escape without a throws clause. The
     * outer throw is never reached, but it lets the compiler treat the call as ending the method.
     */
    public static void throwNoSuchField(Object value, String message) {
        throw sneakyThrow(new NoSuchFieldException(message + value));
    }

    @Override
    public final MessengerTask enqueueTask(Object context) {
        TaskContext taskContext = (TaskContext) context;
        // The key is fixed, so every call queues and registers under the same id.
        TaskKey taskKey = new TaskKey("S", "all");
        TaskLock taskLock = taskContext.lock;
        // The id goes on the container queue only when it is non-empty and does not contain the
        // container's separator. ArrayDeque.add returns true for any non-null element, so each
        // accepted id submits one DeferredRunnable(8, container) to the executor.
        synchronized (taskLock) {
            ComponentContainer container = taskLock.container;
            String id = taskKey.key;
            if (!TextUtils.isEmpty(id) && !id.contains((String) container.separator)) {
                synchronized (container.queue) {
                    if (((ArrayDeque) container.queue).add(id)) {
                        ((ScheduledThreadPoolExecutor) container.executor).execute(new DeferredRunnable(8, container));
                    }
                }
            }
        }
        TaskSource source = new TaskSource();
        // The pending map is guarded by its own monitor. Sources with the same id pile up in one
        // FIFO deque, which the first call for that id creates.
        synchronized (taskContext.pending) {
            String id = taskKey.key;
            ArrayDeque waiting;
            if (taskContext.pending.containsKey(id)) {
                waiting = taskContext.pending.getOrDefault(id, null);
            } else {
                waiting = new ArrayDeque<>();
                taskContext.pending.put(id, waiting);
            }
            waiting.add(source);
        }
        MessengerTask task = source.task;
        // Scheduling starts only when the lock has an owner and no run is marked scheduled. The
        // flag is read under the taskContext monitor. In any other case the task is returned still
        // pending.
        if (taskContext.lock.getOwner() != null) {
            boolean scheduled;
            synchronized (taskContext) {
                scheduled = taskContext.scheduled;
            }
            if (!scheduled) {
                taskContext.schedule(0L);
                return task;
            }
        }
        return task;
    }

    @Override
    public final Object getTaskResult(MessengerTask task) throws IOException {
        // Kinds 11 and 12 return fixed values without looking at the task.
        switch (this.kind) {
            case 11:
                return 403;
            case 12:
                return -1;
            default:
                Object value;
                // Checks run in a fixed order under task.lock: an incomplete task throws
                // IllegalStateException, a canceled one throws CancellationException, a stored
                // IOException is rethrown as is and any other stored exception is wrapped. Only
                // after these is the result read.
                synchronized (task.lock) {
                    if (!task.complete) {
                        throw new IllegalStateException("Task is not yet complete");
                    }
                    if (task.canceled) {
                        throw new CancellationException("Task is already canceled.");
                    }
                    Exception failure = task.exception;
                    if (failure instanceof IOException) {
                        throw (IOException) failure;
                    }
                    if (failure != null) {
                        throw new TaskExecutionException(failure);
                    }
                    value = task.result;
                }
                // The result must be a Bundle or the cast fails. A null bundle means no response
                // came back.
                Bundle bundle = (Bundle) value;
                if (bundle == null) throw new IOException("SERVICE_NOT_AVAILABLE");

                // Keys are checked in priority order, so a bundle holding both registration_id and
                // error returns the registration id.
                String answer = bundle.getString("registration_id");
                if (answer != null) return answer;

                answer = bundle.getString("unregistered");
                if (answer != null) return answer;

                String error = bundle.getString("error");
                // For example, error "RST" becomes IOException("INSTANCE_ID_RESET"), while any
                // other error string, such as "X", becomes IOException("X").
                if ("RST".equals(error)) throw new IOException("INSTANCE_ID_RESET");
                if (error != null) throw new IOException(error);

                // A bundle with none of the expected keys is logged with a fresh Throwable to
                // record the call stack, then ends like a null bundle.
                Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
                throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }

    @Override
    public final Object createComponent(ComponentContainer container) {
        switch (this.kind) {
            case 3: {
                Set tags = container.componentsOf(ServiceKey.of(ComponentTag.class));
                ByteBufferPool pool = ByteBufferPool.instance;
                // Lazy shared pool. The second read inside the class monitor keeps two callers
                // that both saw null from each creating a pool under the lock.
                if (pool == null) {
                    synchronized (ByteBufferPool.class) {
                        pool = ByteBufferPool.instance;
                        if (pool == null) {
                            pool = new ByteBufferPool(0);
                            ByteBufferPool.instance = pool;
                        }
                    }
                }
                return new ProviderSet(tags, pool);
            }
            case 5:
                return (ScheduledExecutorService) ExecutorsRegistrar.BG_EXECUTOR.get();
            case 6:
                return (ScheduledExecutorService) ExecutorsRegistrar.LITE_EXECUTOR.get();
            case 7:
                return (ScheduledExecutorService) ExecutorsRegistrar.BLOCKING_EXECUTOR.get();
            case 8: {
                return UiThreadExecutor.INSTANCE;
            }
            default:
                // Kind 22 and any other unlisted kind hand the container to
                // FirebaseInstallationsRegistrar.a.
                return FirebaseInstallationsRegistrar.a(container);
        }
    }

    public DispatchHelper(int kind) {
        this.kind = kind;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, and T is inferred as an unchecked type at the call
        // site, so the original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
