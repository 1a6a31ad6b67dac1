package unnamed;

import io.flutter.embedding.engine.dart.DartSide;

/**
 * The Flutter engine's platform plugin on the Dart bridge. Its system channel,
 * "flutter/platform", tells Dart of system UI changes (DispatchTask kind 2). The host is its own
 * plugin.
 */
public final class PlatformHost {
    public final DartSide bridge;
    public final PlatformHost plugin = this;
    public final SystemChannel systemChannel;

    public PlatformHost(DartSide bridge) {
        this.bridge = bridge;
        this.systemChannel = new SystemChannel(new ChannelBuilder(new SchedulerProvider(bridge, "flutter/platform")));
    }
}
