package unnamed;

/**
 * A task failed with an exception other than an IOException, which is its cause.
 */
public final class TaskExecutionException extends RuntimeException {
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
