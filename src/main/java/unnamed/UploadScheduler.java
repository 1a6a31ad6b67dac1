package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the requests whose events are due for upload. The upload backend itself (Google's
 * servers) is not here, so they stay scheduled.
 */
public final class UploadScheduler {
    public final List<EventRequest> scheduled = new ArrayList<>();

    public final synchronized void schedule(EventRequest request) {
        scheduled.add(request);
    }
}
