package unnamed;

/**
 * The outcome of work that finishes later: a result or an exception once complete, unless
 * canceled. Read and written under lock; TaskSource completes it.
 */
public final class MessengerTask {
    public final Object lock = new Object();
    public boolean complete;
    public boolean canceled;
    public Exception exception;
    public Object result;
}
