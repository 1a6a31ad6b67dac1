package unnamed;

/**
 * Takes a value and queues the work it asks for, answering with the task that finishes it.
 */
public interface RegistrarHook {
    MessengerTask enqueueTask(Object value);
}
