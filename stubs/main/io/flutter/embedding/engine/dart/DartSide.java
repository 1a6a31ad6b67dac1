package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Dart UI that runs inside the Flutter engine. The app registers one handler per
 * channel; call() invokes it as the Dart UI would and captures the answer. Every message the app
 * sends to Dart is recorded in sent, and the display metrics and font prefetch the app reports to
 * the engine are kept.
 */
public final class DartSide {

    public interface Handler {
        void onMethodCall(String method, Object arguments, Reply reply);
    }

    public interface Reply {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** One message the app sent to Dart. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** The answer to one call: success, error or notImplemented, once it has arrived. */
    public static final class Answer implements Reply {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        @Override public void success(Object result) { value = result; done = true; }

        @Override public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override public void notImplemented() { notImplemented = true; done = true; }

        @Override public String toString() {
            if (!done) return "(no answer yet)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    public final List<Message> sent = new ArrayList<>();
    public final Map<String, Handler> handlers = new HashMap<>();
    public float[] displayMetrics;
    public boolean fontManagerPrefetched;

    public synchronized void setMethodCallHandler(String channel, Handler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** The app sends a message to Dart; the Dart UI stand-in only records it. */
    public synchronized void send(String channel, String method, Object arguments) {
        sent.add(new Message(channel, method, arguments));
    }

    /** Messages sent on a channel under one method name, oldest first. */
    public synchronized List<Object> sentArguments(String method) {
        List<Object> found = new ArrayList<>();
        for (Message message : sent) if (message.method.equals(method)) found.add(message.arguments);
        return found;
    }

    /** Dart calls a method on the app, as the Dart UI would. */
    public Answer call(String channel, String method, Object arguments) {
        Handler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Answer answer = new Answer();
        if (handler == null) answer.notImplemented();
        else handler.onMethodCall(method, arguments, answer);
        return answer;
    }

    public void updateDisplayMetrics(int viewId, float width, float height, float density) {
        displayMetrics = new float[]{viewId, width, height, density};
    }

    public void prefetchDefaultFontManager() {
        fontManagerPrefetched = true;
    }
}
