package unnamed;

/**
 * The engine's system channel, with the method channel it calls Dart on.
 */
public final class SystemChannel {
    public final Object methodChannel;

    public SystemChannel(ChannelBuilder methodChannel) {
        this.methodChannel = methodChannel;
    }
}
