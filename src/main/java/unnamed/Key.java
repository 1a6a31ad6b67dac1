package unnamed;

/**
 * A layout key that a Transformer resolves values for.
 */
public interface Key {
}
