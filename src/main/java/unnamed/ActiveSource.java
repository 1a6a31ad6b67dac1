/*
 * Exposes whether a source is active and its current ConstantFlags state.
 */
package unnamed;

public interface ActiveSource {

    boolean isActive();
    ConstantFlags getState();
}
