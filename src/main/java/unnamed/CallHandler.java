package unnamed;

/**
 * Handles the method calls that arrive on a channel.
 */
public interface CallHandler {
    void onMethodCall(ChannelCall call, Callback result) throws Exception;
}
