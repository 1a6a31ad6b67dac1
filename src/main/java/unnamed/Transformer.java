/*
 * Declares resolve, taking a Key and a context, and wrap, taking a context.
 */
package unnamed;

public interface Transformer {
    Object resolve(Key layoutId, Object ctx);

    Object wrap(Object ctx);
}
