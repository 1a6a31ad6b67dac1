/*
 * Holds the shared event runtime, made of two time sources, event storage and an upload scheduler,
 * built once per process from a Context and then fetched as a singleton. initialize must run
 * before getInstance. createTransportFactory packs an upload destination into a delivery context
 * for a new transport factory.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class EventRuntime {
	public final TimeSource wallClock;
	public final TimeSource uptimeClock;
	public final EventStorage eventStore;
	public final UploadScheduler scheduler;
	public static volatile RuntimeComponent instance;

	public EventRuntime(TimeSource wallClock, TimeSource uptimeClock, EventStorage eventStore, UploadScheduler scheduler, TaskRunner taskRunner) {
		this.wallClock = wallClock;
		this.uptimeClock = uptimeClock;
		this.eventStore = eventStore;
		this.scheduler = scheduler;
		// Construction also queues a BackgroundWorker on the task runner's executor.
		taskRunner.executor.execute(new BackgroundWorker(10, taskRunner));
	}

	public static EventRuntime getInstance() {
		RuntimeComponent component = instance;
		if (component != null) {
			return (EventRuntime)component.runtimeProvider.get();
		}
		// Reached only while initialize has not yet stored a component.
		Checks.throwIllegalState("Not initialized!");
		return null;
	}

	public static void initialize(Context context) {
		// Double-checked locking: the volatile field lets later callers skip the lock, and the
		// second check inside it stops two racing threads from each building a component.
		if (instance == null) {
			synchronized (EventRuntime.class) {
				if (instance == null) {
					RuntimeComponentBuilder builder = new RuntimeComponentBuilder();
					Objects.requireNonNull(context);
					builder.context = context;
					instance = builder.build();
				}
			}
		}
	}

	public final EventTransportFactory createTransportFactory(UploadDestination destination) {
		Set encodings = ((destination instanceof UploadDestination) ? Collections.unmodifiableSet(UploadDestination.supportedEncodings) : Collections.singleton(new PayloadEncoding("proto")));
		ChannelBuilder contextBuilder = DeliveryContext.builder();
		Objects.requireNonNull(destination);
		contextBuilder.backendName = "cct";
		String endpoint = destination.endpoint;
		String apiKey = destination.apiKey;
		if (apiKey == null) {
			apiKey = "";
		}
		// extras is the UTF-8 bytes of "1$", the endpoint, a backslash and the API key; endpoint x
		// with key k gives 1$x\k, and a null key becomes empty.
		contextBuilder.extras = ("1$" + endpoint + "\\" + apiKey).getBytes(Charset.forName("UTF-8"));
		DeliveryContext cctTransportContext = contextBuilder.build();
		return new EventTransportFactory(encodings, cctTransportContext, this);
	}
}
