package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Works off the operations queued in lock, oldest first, and completes the tasks waiting on each
 * (pending, by operation key). The push server's side of an operation is not here (stand-in
 * territory), so an operation is done once it leaves the queue.
 */
public final class TaskContext {
    public final TaskLock lock;
    public final Map<String, ArrayDeque> pending = new HashMap<>();
    public boolean scheduled;

    public TaskContext(TaskLock lock) {
        this.lock = lock;
    }

    /** Runs the queue on the container's executor after delaySeconds. */
    public final synchronized void schedule(long delaySeconds) {
        scheduled = true;
        ((ScheduledThreadPoolExecutor) lock.container.executor).schedule(this::sync, delaySeconds, TimeUnit.SECONDS);
    }

    private void sync() {
        String id;
        while ((id = lock.getOwner()) != null) {
            lock.remove(id);
            ArrayDeque waiting;
            synchronized (pending) {
                waiting = pending.remove(id);
            }
            if (waiting != null) {
                for (Object source : waiting) {
                    ((TaskSource) source).complete(null);
                }
            }
        }
        synchronized (this) {
            scheduled = false;
        }
    }
}
