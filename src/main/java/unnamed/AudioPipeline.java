package unnamed;

/**
 * The engine's start-up work on the platform host; BackgroundWorker kind 1 runs it off the main
 * thread: the bridge loads the default font manager ahead of the first frame.
 */
public final class AudioPipeline {
    public final PlatformHost host;

    public AudioPipeline(PlatformHost host) {
        this.host = host;
    }
}
