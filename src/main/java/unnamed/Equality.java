/*
 * Static helpers: equality that counts two nulls as equal, and clamping of int and float values
 * into a closed range.
 */
package unnamed;

/**
 * Null-safe equality and range clamping.
 */
public final class Equality {
    private Equality() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * When min exceeds max, min wins: clamp(5, 10, 3) gives 10.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float coerceFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int coerceInt(int value, int min, int max) {
        return clamp(value, min, max);
    }
}
