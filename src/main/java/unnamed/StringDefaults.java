package unnamed;

/**
 * Reads an optional boolean argument.
 */
public final class StringDefaults {
    private StringDefaults() {
    }

    /** A missing value gives the default. */
    public static boolean boolOrDefault(Object value, Boolean defaultValue) {
        return value == null ? defaultValue : (Boolean) value;
    }
}
