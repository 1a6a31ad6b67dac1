package unnamed;

/**
 * The microphone of a sharing session: its thread (BackgroundWorker kind 4) records 48 kHz mono
 * PCM and writes it to the session until stopped; the listener hears when that ends on its own.
 */
public final class MicrophoneSource implements Controllable {
    public final String sessionHandle;
    public final FrameSink listener;
    public final Thread thread;
    public volatile boolean running = true;

    public MicrophoneSource(String sessionHandle, FrameSink listener) {
        this.sessionHandle = sessionHandle;
        this.listener = listener;
        this.thread = new Thread(new BackgroundWorker(4, this), "obvatra-microphone");
        thread.start();
    }

    /** The recording loop sees running cleared within one 10 ms chunk and lets the recorder go. */
    @Override
    public final void stop() throws InterruptedException {
        running = false;
        thread.join(500);
    }
}
