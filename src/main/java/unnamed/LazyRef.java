package unnamed;

import java.util.function.Supplier;

/**
 * A value made by its provider on first use and kept from then on.
 */
public final class LazyRef {
    private Supplier<?> provider;
    private Object value;

    public LazyRef(Supplier<?> provider) {
        this.provider = provider;
    }

    public final synchronized Object get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
