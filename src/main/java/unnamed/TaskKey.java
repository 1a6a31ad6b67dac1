package unnamed;

/**
 * A queued operation on a topic, such as "S" (subscribe) on "all"; key is how the queue stores it.
 */
public final class TaskKey {
    public final String key;

    public TaskKey(String operation, String topic) {
        this.key = operation + "!" + topic;
    }
}
