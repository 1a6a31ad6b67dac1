package unnamed;

/**
 * Which events belong together for upload: the backend's name, their priority and the backend's
 * extras.
 */
public final class EventRequest {
    public final String name;
    public final Priority priority;
    public final byte[] extras;

    public EventRequest(String name, Priority priority, byte[] extras) {
        this.name = name;
        this.priority = priority;
        this.extras = extras;
    }

    /** A new builder's priority is DEFAULT. */
    public static RequestBuilder builder() {
        RequestBuilder builder = new RequestBuilder();
        builder.priority = Priority.DEFAULT;
        return builder;
    }
}
