package unnamed;

/**
 * Builds window insets on API 30 and later, as on API 29.
 */
public final class InsetsBuilderApi30 extends InsetsBuilderApi29 {
}
