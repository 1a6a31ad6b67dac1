/*
 * Runnable that hands its stored string payload to a Callback when run. The mode value is kept
 * public, but every branch of the switch makes the same single invoke call.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final Callback sink;
    public final String payload;

    public CallbackRunnable(int mode, Callback sink, String payload) {
        this.mode = mode;
        this.sink = sink;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                sink.invoke(payload);
                return;
            }
            default: {
                sink.invoke(payload);
                return;
            }
        }
    }
}
