package unnamed;

/**
 * The lifecycle events the process lifecycle sends.
 */
public enum LifecycleEvent {
    ON_PAUSE,
    ON_STOP
}
