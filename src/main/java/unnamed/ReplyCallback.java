package unnamed;

/**
 * Takes the one answer of a location request: the fix as a map, or a map with an error.
 */
public interface ReplyCallback {
    void reply(Object value);
}
