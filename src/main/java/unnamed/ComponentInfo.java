package unnamed;

/**
 * The library version that ChannelHandler.create makes: a name and the value found for it.
 */
public final class ComponentInfo extends ComponentTag {
    public ComponentInfo(String name, String version) {
        super(name, version);
    }
}
