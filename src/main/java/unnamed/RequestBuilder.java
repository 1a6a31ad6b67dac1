package unnamed;

/**
 * Two roles in one class: the builder of an EventRequest, and the payload that
 * MainActivity gives the ChannelHandler for its channel calls, which photoBatch passes to
 * PhotoBatchTask.
 */
public final class RequestBuilder {
    // The event request builder role: build() makes an EventRequest of the values set here.
    public String name;
    public Priority priority;
    public byte[] extras;

    public final RequestBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public final EventRequest build() {
        return new EventRequest(name, priority, extras);
    }

    // The photo batch role needs no members: PhotoBatchTask holds this instance's lock while it
    // reads the photos folder, so photoBatch calls made at once are read one after another.
}
