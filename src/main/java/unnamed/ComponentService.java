package unnamed;

/**
 * A step that follows a finished task. ChannelHandler's kind 4 does its own work in release;
 * DispatchHelper answers through getTaskResult (ComponentInterface) instead, so for it the task
 * passes through unchanged.
 */
public interface ComponentService {
    default Object release(MessengerTask task) {
        return task;
    }
}
