package app.obvatra;

import io.flutter.embedding.engine.dart.DartSide;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the device's launcher: starts MainActivity under Robolectric with the stand-ins of
 * stubs/, then lets the Dart side call the channel method named by -Dcall (arguments as a JSON
 * object in -Dargs) and prints the answer and every message the app sent to Dart.
 * Run: mvn -q test -Dtest=Launch -Dcall=appVersion
 */
@RunWith(RobolectricTestRunner.class)
public final class Launch {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started");
        String method = System.getProperty("call");
        if (method != null && !method.isEmpty()) {
            JSONObject json = new JSONObject(System.getProperty("args", "{}"));
            Map<String, Object> arguments = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
            DartSide.Answer answer = activity.flutterEngine.engineBridge.call("obvatra", method, arguments);
            for (int i = 0; i < 50 && !answer.done; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            System.out.println(method + " -> " + answer);
        }
        for (DartSide.Message message : activity.flutterEngine.engineBridge.sent) {
            System.out.println("sent to Dart: " + message);
        }
    }
}
