package unnamed;

import java.io.Serializable;

/**
 * Identity element for plus: combining with it returns the other context unchanged.
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override // unnamed.CoroutineContext
    public final Object fold(Object obj, Operation operation) {
        // There are no elements, so folding returns the initial value.
        return obj;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // unnamed.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        coroutineContext.getClass();
        return coroutineContext;
    }

    @Override // unnamed.CoroutineContext
    public final Element get(ContextKey contextKey) {
        // A null key is still rejected, even though every lookup finds nothing.
        contextKey.getClass();
        return null;
    }

    @Override // unnamed.CoroutineContext
    public final CoroutineContext minusKey(ContextKey contextKey) {
        contextKey.getClass();
        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
