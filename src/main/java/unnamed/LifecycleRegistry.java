package unnamed;

/**
 * The process lifecycle's state: the last event it handled.
 */
public final class LifecycleRegistry {
    public LifecycleEvent state;

    public final void handleEvent(LifecycleEvent event) {
        state = event;
    }
}
