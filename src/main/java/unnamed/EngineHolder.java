package unnamed;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.embedding.engine.renderer.e;

/**
 * The activity's handle on the Flutter engine: its renderer, which makes texture surfaces, and
 * the bridge to the Dart side.
 */
public final class EngineHolder {
    public final e renderer;
    public final DartSide engineBridge;

    public EngineHolder(e renderer, DartSide engineBridge) {
        this.renderer = renderer;
        this.engineBridge = engineBridge;
    }
}
