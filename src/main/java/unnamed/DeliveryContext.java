package unnamed;

/**
 * Where events go: the backend's name and the extras it needs.
 */
public final class DeliveryContext {
    public final String backendName;
    public final byte[] extras;

    public DeliveryContext(String backendName, byte[] extras) {
        this.backendName = backendName;
        this.extras = extras;
    }

    public static ChannelBuilder builder() {
        return new ChannelBuilder(null);
    }
}
