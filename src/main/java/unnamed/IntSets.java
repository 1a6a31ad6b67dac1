/*
 * Builds insertion-ordered sets from int or object arrays, with duplicates dropped, and joins two
 * byte arrays into a new one.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sets over arrays, in array order, and byte array concatenation.
 */
public final class IntSets {
    private IntSets() {
    }

    public static Set<Integer> toSet(int[] values) {
        // The capacity lets every value fit without rehashing: for example, 4 values give (int) (4
        // / 0.75 + 1) = 6.
        LinkedHashSet<Integer> set = new LinkedHashSet<>(MapFactory.mapCapacity(values.length));
        for (int value : values) set.add(value);
        return set;
    }

    public static Set<Object> toSet(Object[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads first with zeros up to the joined length, and arraycopy fills that tail with
        // second.
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
