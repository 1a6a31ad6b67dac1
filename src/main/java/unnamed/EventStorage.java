package unnamed;

/**
 * Where the event runtime keeps its events; EventStore is the SQLite one.
 */
public interface EventStorage {
}
