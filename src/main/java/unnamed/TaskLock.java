package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * The store of queued operations: their queue is container's, kept in preferences.
 */
public final class TaskLock {
    public final ComponentContainer container;

    public TaskLock(ComponentContainer container) {
        this.container = container;
    }

    /** The oldest queued operation, or null when none is left. */
    public final String getOwner() {
        synchronized (container.queue) {
            return (String) ((ArrayDeque) container.queue).peek();
        }
    }

    /** Takes a done operation out of the queue and stores the queue again. */
    public final void remove(String id) {
        synchronized (container.queue) {
            if (((ArrayDeque) container.queue).remove(id)) {
                ((Executor) container.executor).execute(new DeferredRunnable(8, container));
            }
        }
    }
}
