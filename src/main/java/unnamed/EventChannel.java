package unnamed;

/**
 * Takes events and errors for the Dart UI.
 */
public interface EventChannel extends EventStream {
    void sendError(String message);
}
