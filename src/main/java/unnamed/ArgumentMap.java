package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The named arguments of one channel call.
 */
public final class ArgumentMap extends HashMap<String, Object> {
    public ArgumentMap(Map<String, ?> arguments) {
        super(arguments);
    }
}
