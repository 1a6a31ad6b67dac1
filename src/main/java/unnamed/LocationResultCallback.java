package unnamed;

/**
 * Kind 1 answers the Dart UI's "locate" call with the fix or the error map.
 */
public final class LocationResultCallback implements ReplyCallback {
    public final int kind;
    public final Callback result;

    public LocationResultCallback(int kind, Callback result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void reply(Object value) {
        result.success(value);
    }
}
