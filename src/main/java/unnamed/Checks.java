/*
 * Throws IllegalStateException with the caller's message and never returns normally.
 */
package unnamed;

public final class Checks {
    private Checks() {
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }
}
