package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared by every reply path of one location request, so that only the first one answers.
 */
public final class ReplyGuard {
    private final AtomicBoolean replied = new AtomicBoolean();

    /** True for the first caller only. */
    public final boolean claim() {
        return replied.compareAndSet(false, true);
    }
}
