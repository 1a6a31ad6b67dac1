/*
 * Wraps an array in a List without copying it.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Lists over arrays.
 */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /**
     * The list has a fixed size, and writes to it reach the array.
     */
    public static List asList(Object[] elements) {
        return Arrays.asList(elements);
    }
}
