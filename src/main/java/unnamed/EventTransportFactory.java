package unnamed;

import java.util.Set;

/**
 * Makes transports for one destination: the payload encodings it takes, where its events go,
 * and the runtime they are sent through.
 */
public final class EventTransportFactory {
    public final Set encodings;
    public final DeliveryContext context;
    public final EventRuntime runtime;

    public EventTransportFactory(Set encodings, DeliveryContext context, EventRuntime runtime) {
        this.encodings = encodings;
        this.context = context;
        this.runtime = runtime;
    }
}
