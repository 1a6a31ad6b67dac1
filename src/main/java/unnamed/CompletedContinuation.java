/*
 * Immutable value holding a result with an optional cancel handler, cancel callback,
 * idempotentResume value and cancellation cause, compared by all five fields. The masked
 * constructor and copy$default let callers choose defaults with bit flags instead of arguments.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class CompletedContinuation {
    public final CancelHandler cancelHandler;
    public final Throwable cancelCause;
    public final CancelCallback onCancellation;
    public final Object idempotentResume;
    public final Object result;

    /**
     * Bits of mask turn arguments into null: 2 drops cancelHandler, 4 drops cancelCallback and 16
     * drops the exception. idempotentResume is always null here. For example, mask = 6 keeps only
     * result and the exception.
     */
    public CompletedContinuation(Object result, CancelHandler cancelHandler, CancelCallback cancelCallback, CancellationException cancellationException, int mask) {
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : cancelCallback, null, (mask & 16) != 0 ? null : cancellationException);
    }

    /**
     * Stores each argument as given, null included; no check ties the fields to each other.
     */
    public CompletedContinuation(Object result, CancelHandler cancelHandler, CancelCallback cancelCallback, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = cancelCallback;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    /**
     * Copies the instance, replacing only cancelHandler and cancelCause. A set bit 2 or 16 keeps
     * the existing value instead of the argument, so mask = 18 gives an equal copy.
     */
    public static CompletedContinuation copy$default(CompletedContinuation original, CancelHandler cancelHandler, CancellationException cancellationException, int mask) {
        if ((mask & 2) != 0) {
            cancelHandler = original.cancelHandler;
        }
        Throwable cancelCause = cancellationException;
        if ((mask & 16) != 0) {
            cancelCause = original.cancelCause;
        }
        return new CompletedContinuation(original.result, cancelHandler, original.onCancellation, original.idempotentResume, cancelCause);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation other = (CompletedContinuation) obj;
        // Fields are compared one by one with Equality.areEqual, the same five that hashCode and
        // toString use.
        return Equality.areEqual(this.result, other.result) && Equality.areEqual(this.cancelHandler, other.cancelHandler) && Equality.areEqual(this.onCancellation, other.onCancellation) && Equality.areEqual(this.idempotentResume, other.idempotentResume) && Equality.areEqual(this.cancelCause, other.cancelCause);
    }

    public final int hashCode() {
        Object result = this.result;
        // Each null field adds 0 and each step multiplies by 31; with only result set and
        // result.hashCode() = 1, the hash is 1 * 31^4 = 923521.
        int hash = (result == null ? 0 : result.hashCode()) * 31;
        CancelHandler cancelHandler = this.cancelHandler;
        hash = (hash + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
        CancelCallback onCancellation = this.onCancellation;
        hash = (hash + (onCancellation == null ? 0 : onCancellation.hashCode())) * 31;
        Object idempotentResume = this.idempotentResume;
        hash = (hash + (idempotentResume == null ? 0 : idempotentResume.hashCode())) * 31;
        Throwable cancelCause = this.cancelCause;
        return hash + (cancelCause != null ? cancelCause.hashCode() : 0);
    }

    public final String toString() {
        // String.valueOf prints "null" for a null callback, the same as the concatenated fields
        // do.
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + String.valueOf(this.onCancellation) + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }
}
