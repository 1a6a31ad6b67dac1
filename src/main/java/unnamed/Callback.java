package unnamed;

import io.flutter.embedding.engine.dart.DartSide;

/**
 * The answer to one channel call from the Dart UI. It is also what the activity keeps for calls
 * answered later (pickers, permissions), where onResult and invoke answer success.
 */
public interface Callback extends DartSide.Reply {
    default void onResult(Object result) {
        success(result);
    }

    default void invoke(Object result) {
        success(result);
    }
}
