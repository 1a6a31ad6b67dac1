package unnamed;

/**
 * Receives a finished MessengerTask. Completion is signalled by the call itself.
 */
public interface ResultListener2 {
    void onResult(MessengerTask result);
}
