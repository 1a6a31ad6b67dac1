package unnamed;

/**
 * How many events the event store loads at most for one upload.
 */
public final class QueryLimits {
    public final int limit;

    public QueryLimits(int limit) {
        this.limit = limit;
    }
}
