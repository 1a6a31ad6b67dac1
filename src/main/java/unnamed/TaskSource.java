package unnamed;

/**
 * The side that completes a MessengerTask.
 */
public final class TaskSource {
    public final MessengerTask task = new MessengerTask();

    /** Only the first completion counts; it answers whether this one did. */
    public final boolean complete(Object result) {
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.result = result;
            task.complete = true;
            return true;
        }
    }
}
