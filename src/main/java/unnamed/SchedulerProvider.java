package unnamed;

import io.flutter.embedding.engine.dart.DartSide;

/**
 * The app's method channel to the Dart UI: calls from Dart go to the handler set here, and send
 * delivers a method call to Dart.
 */
public final class SchedulerProvider {
    public final DartSide messenger;
    public final String name;

    public SchedulerProvider(DartSide messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A handler that throws answers the call with an error instead. */
    public final void setMethodCallHandler(CallHandler handler) {
        messenger.setMethodCallHandler(name, (method, arguments, reply) -> {
            Callback result = new Callback() {
                @Override public void success(Object value) { reply.success(value); }
                @Override public void error(String code, String message, Object details) { reply.error(code, message, details); }
                @Override public void notImplemented() { reply.notImplemented(); }
            };
            try {
                handler.onMethodCall(new ChannelCall(method, arguments), result);
            } catch (Exception e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** Dart's answer is not awaited; the callback is kept for the signature the callers use. */
    public final void send(String method, Object arguments, Callback callback) {
        messenger.send(name, method, arguments);
    }
}
