package unnamed;

/**
 * The result of a step that gives no value.
 */
public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
