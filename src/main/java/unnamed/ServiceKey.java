package unnamed;

/**
 * Names the components a container is asked for by their type.
 */
public final class ServiceKey {
    public final Class type;

    private ServiceKey(Class type) {
        this.type = type;
    }

    public static ServiceKey of(Class type) {
        return new ServiceKey(type);
    }
}
