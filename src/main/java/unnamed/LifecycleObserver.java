package unnamed;

/**
 * Follows how many activities are started and resumed; when both counts fall to zero,
 * BackgroundWorker kind 6 sends the process pause and then stop to registry.
 */
public final class LifecycleObserver {
    public final LifecycleRegistry registry = new LifecycleRegistry();
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
}
