package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Value holder whose equality and hash cover all five fields, null fields included.
 */
public final class CompletedContinuation {
    public final CancelHandler cancelHandler;
    public final Throwable cancelCause;
    public final CancelCallback onCancellation;
    public final Object idempotentResume;
    public final Object result;

    /**
     * Bits of i turn arguments into null: 2 drops cancelHandler, 4 drops cancelCallback and 16
     * drops the exception. idempotentResume is always null here. For example, i = 6 keeps only obj
     * and the exception.
     */
    public CompletedContinuation(Object obj, CancelHandler cancelHandler, CancelCallback cancelCallback, CancellationException cancellationException, int i) {
        this(obj, (i & 2) != 0 ? null : cancelHandler, (i & 4) != 0 ? null : cancelCallback, (Object) null, (i & 16) != 0 ? null : cancellationException);
    }

    public CompletedContinuation(Object obj, CancelHandler cancelHandler, CancelCallback cancelCallback, Object obj2, Throwable th) {
        this.result = obj;
        this.cancelHandler = cancelHandler;
        this.onCancellation = cancelCallback;
        this.idempotentResume = obj2;
        this.cancelCause = th;
    }

    /**
     * Copies the instance, replacing only cancelHandler and cancelCause. A set bit 2 or 16 keeps
     * the existing value instead of the argument, so i = 18 gives an equal copy.
     */
    public static CompletedContinuation copy$default(CompletedContinuation completedContinuation, CancelHandler cancelHandler, CancellationException cancellationException, int i) {
        Object obj = completedContinuation.result;
        if ((i & 2) != 0) {
            cancelHandler = completedContinuation.cancelHandler;
        }
        CancelHandler cancelHandler2 = cancelHandler;
        CancelCallback cancelCallback = completedContinuation.onCancellation;
        Object obj2 = completedContinuation.idempotentResume;
        Throwable cancelCause = cancellationException;
        if ((i & 16) != 0) {
            cancelCause = completedContinuation.cancelCause;
        }
        return new CompletedContinuation(obj, cancelHandler2, cancelCallback, obj2, cancelCause);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation completedContinuation = (CompletedContinuation) obj;
        return Equality.areEqual(this.result, completedContinuation.result) && Equality.areEqual(this.cancelHandler, completedContinuation.cancelHandler) && Equality.areEqual(this.onCancellation, completedContinuation.onCancellation) && Equality.areEqual(this.idempotentResume, completedContinuation.idempotentResume) && Equality.areEqual(this.cancelCause, completedContinuation.cancelCause);
    }

    public final int hashCode() {
        Object obj = this.result;
        // Standard multiply-by-31 combination in field order; a null field counts as 0.
        int hashCode = (obj == null ? 0 : obj.hashCode()) * 31;
        CancelHandler cancelHandler = this.cancelHandler;
        int hashCode2 = (hashCode + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
        CancelCallback cancelCallback = this.onCancellation;
        int hashCode3 = (hashCode2 + (cancelCallback == null ? 0 : cancelCallback.hashCode())) * 31;
        Object obj2 = this.idempotentResume;
        int hashCode4 = (hashCode3 + (obj2 == null ? 0 : obj2.hashCode())) * 31;
        Throwable th = this.cancelCause;
        return hashCode4 + (th != null ? th.hashCode() : 0);
    }

    public final String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + String.valueOf(this.onCancellation) + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }
}
