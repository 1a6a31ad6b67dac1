package unnamed;

/**
 * A stored event: its row id, the request it belongs to and the event itself.
 */
public final class StoredEvent {
    public final long id;
    public final EventRequest request;
    public final EventRecord record;

    public StoredEvent(long id, EventRequest request, EventRecord record) {
        this.id = id;
        this.request = request;
        this.record = record;
    }
}
