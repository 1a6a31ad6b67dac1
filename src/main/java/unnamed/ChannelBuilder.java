package unnamed;

/**
 * Two roles in one class. Made by DeliveryContext.builder(), it builds a DeliveryContext from
 * backendName and extras. Made on a channel, it is an engine method channel whose invokeMethod
 * sends a call to Dart on that channel.
 */
public final class ChannelBuilder {
    public final SchedulerProvider channel;
    public String backendName;
    public byte[] extras;

    public ChannelBuilder(SchedulerProvider channel) {
        this.channel = channel;
    }

    public final DeliveryContext build() {
        return new DeliveryContext(backendName, extras);
    }

    public final void invokeMethod(String method, Object arguments, Callback callback) {
        channel.send(method, arguments, callback);
    }
}
