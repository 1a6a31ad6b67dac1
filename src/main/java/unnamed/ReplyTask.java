package unnamed;

/**
 * Kind 2 hands the value to the callback unless another reply of the same request came first.
 */
public final class ReplyTask implements Runnable {
    public final ReplyGuard guard;
    public final ReplyCallback callback;
    public final Object value;
    public final int kind;

    public ReplyTask(ReplyGuard guard, ReplyCallback callback, Object value, int kind) {
        this.guard = guard;
        this.callback = callback;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (guard.claim()) callback.reply(value);
    }
}
