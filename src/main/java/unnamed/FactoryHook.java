package unnamed;

/**
 * Makes a component from the parts a container holds, for DispatchHelper's kinds.
 */
public interface FactoryHook {
    Object createComponent(ComponentContainer container);
}
