package app.obvatra;

import android.content.Intent;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and calls its channel as the Dart UI does. */
public final class Dart {
    private Dart() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity start() {
        return launch(null).get();
    }

    /** Arguments as key, value, key, value... */
    public static DartSide.Answer call(MainActivity activity, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return activity.flutterEngine.engineBridge.call("obvatra", method, arguments);
    }
}
