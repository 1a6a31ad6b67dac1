/*
 * Context with no elements: folding returns the initial value without calling the operation,
 * lookup always gives null, removing a key returns this same instance, and adding another context
 * returns that context unchanged.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override // unnamed.CoroutineContext
    public final Object fold(Object initial, Operation operation) {
        return initial;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // unnamed.CoroutineContext
    public final CoroutineContext plus(CoroutineContext context) {
        // A null context fails here with NullPointerException instead of being returned.
        context.getClass();
        return context;
    }

    @Override // unnamed.CoroutineContext
    public final Element get(ContextKey key) {
        key.getClass();
        return null;
    }

    @Override // unnamed.CoroutineContext
    public final CoroutineContext minusKey(ContextKey key) {
        key.getClass();
        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
