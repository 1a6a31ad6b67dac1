package unnamed;

/**
 * A result that may be empty.
 */
public abstract class BaseResult {
    public abstract boolean isEmpty();
}
