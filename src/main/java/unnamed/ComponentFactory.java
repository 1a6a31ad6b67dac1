package unnamed;

/**
 * Makes a component from the parts a container holds.
 */
public interface ComponentFactory {
    Object create(ComponentContainer container);
}
