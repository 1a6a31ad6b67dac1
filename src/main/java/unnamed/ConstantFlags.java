/*
 * A BaseResult that always reports itself active and non-empty, and returns itself as its state.
 */
package unnamed;

public final class ConstantFlags extends BaseResult implements ActiveSource {
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final ConstantFlags getState() {
        return this;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }
}
