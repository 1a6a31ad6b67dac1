package unnamed;

import java.util.Map;

/**
 * One method call from the Dart UI: its name and its arguments.
 */
public final class ChannelCall {
    public final Object method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments instanceof Map ? new ArgumentMap((Map<String, ?>) arguments) : arguments;
    }

    /** A missing argument, or a call without arguments, gives null. */
    public final Object argument(String key) {
        return arguments == null ? null : ((ArgumentMap) arguments).get(key);
    }
}
