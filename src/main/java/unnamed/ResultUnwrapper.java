package unnamed;

/**
 * The exception a result holds, if it is a Failure.
 */
public final class ResultUnwrapper {
    private ResultUnwrapper() {
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
