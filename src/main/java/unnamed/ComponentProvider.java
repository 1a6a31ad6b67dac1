package unnamed;

/**
 * Work done on the event store at one go, answering with its result.
 */
public interface ComponentProvider {
    Object execute();
}
