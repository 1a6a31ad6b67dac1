package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Executors;

/**
 * Builds the event runtime's parts for context: the event store (loading up to 200 events at
 * once), its clocks, the upload scheduler and a single thread for its work.
 */
public final class RuntimeComponentBuilder {
    public Context context;

    public final RuntimeComponent build() {
        EventStore store = new EventStore(context, new QueryLimits(200));
        TaskRunner taskRunner = new TaskRunner(Executors.newSingleThreadExecutor(), store, new UploadScheduler());
        return new RuntimeComponent(new LazyRef(() -> new EventRuntime(System::currentTimeMillis, SystemClock::elapsedRealtime, store, taskRunner.scheduler, taskRunner)));
    }
}
