package unnamed;

import java.util.HashMap;

/**
 * The data part of a push message: the sender's own keys and their values.
 */
public final class DataMap extends HashMap<String, String> {
}
