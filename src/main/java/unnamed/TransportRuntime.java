package unnamed;

/**
 * The uploader's stores: the events it sends and the one counting those it drops.
 */
public final class TransportRuntime {
    public final EventStore eventStore;
    public final EventStore failures;

    public TransportRuntime(EventStore eventStore, EventStore failures) {
        this.eventStore = eventStore;
        this.failures = failures;
    }
}
