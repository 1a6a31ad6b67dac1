package unnamed;

/**
 * Work handed to an executor, chosen by kind: 8 writes a preferences queue (target) back.
 */
public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        new BackgroundWorker(kind, target).run();
    }
}
