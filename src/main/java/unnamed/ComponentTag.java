package unnamed;

/**
 * A library's name and version, as a component that the user agent lists.
 */
public abstract class ComponentTag {
    public final String name;
    public final String version;

    protected ComponentTag(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
