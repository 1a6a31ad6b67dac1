/*
 * Wraps a Throwable as a serializable value whose equality, hash and string form are all taken
 * from the wrapped exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public boolean equals(Object other) {
        // Two failures are equal when their exceptions compare equal through Equality.areEqual.
        return (other instanceof Failure) && Equality.areEqual(this.exception, ((Failure) other).exception);
    }

    @Override
    public int hashCode() {
        // Requires a non-null exception, since a null one makes hashCode throw
        // NullPointerException.
        return this.exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + this.exception + ')';
    }
}
