package unnamed;

/**
 * How urgently events are uploaded; the event store keeps the ordinal.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
