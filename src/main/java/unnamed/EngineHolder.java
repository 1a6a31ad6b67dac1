package unnamed;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

/**
 * The activity's handle on the Flutter engine: its renderer, which makes texture surfaces, and
 * the bridge to the Dart side.
 */
public final class EngineHolder {
    public final FlutterRenderer renderer;
    public final DartSide engineBridge;

    public EngineHolder(FlutterRenderer renderer, DartSide engineBridge) {
        this.renderer = renderer;
        this.engineBridge = engineBridge;
    }
}
