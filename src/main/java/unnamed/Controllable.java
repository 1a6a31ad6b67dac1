package unnamed;

/**
 * A capture that a sharing session of ShareService runs: the screen, the microphone or a camera.
 */
public interface Controllable {

    /** Ends the capture; what it holds is let go. */
    void stop() throws InterruptedException;
}
