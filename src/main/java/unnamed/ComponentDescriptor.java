package unnamed;

/**
 * A registered component: the factory that makes it from a container.
 */
public final class ComponentDescriptor {
    public final ComponentFactory provider;

    public ComponentDescriptor(ComponentFactory provider) {
        this.provider = provider;
    }
}
