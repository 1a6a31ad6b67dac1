package unnamed;

import java.io.IOException;

/**
 * Turns a finished task into the value it answers, or the error it failed with.
 */
public interface ComponentInterface {
    Object getTaskResult(MessengerTask task) throws IOException;
}
