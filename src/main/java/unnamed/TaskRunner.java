package unnamed;

import java.util.concurrent.Executor;

/**
 * Starts the event runtime's work on executor: the requests stored in store are handed to
 * scheduler.
 */
public final class TaskRunner {
    public final Executor executor;
    public final EventStore store;
    public final UploadScheduler scheduler;

    public TaskRunner(Executor executor, EventStore store, UploadScheduler scheduler) {
        this.executor = executor;
        this.store = store;
        this.scheduler = scheduler;
    }
}
