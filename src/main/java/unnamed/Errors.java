/*
 * Static helper that throws IllegalArgumentException carrying the given message.
 */
package unnamed;

public final class Errors {
    private Errors() {
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
