package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps built from pairs, in pair order.
 */
public final class MapFactory {
    private MapFactory() {
    }

    public static Map mapOf(ValuePair... pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>(mapCapacity(pairs.length));
        for (ValuePair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }

    /** A hash capacity that holds the expected size without rehashing. */
    public static int mapCapacity(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }
}
