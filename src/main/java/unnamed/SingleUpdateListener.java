/*
 * Turns the single location fix into a plain map and posts a reply task carrying it, with guard
 * and callback, to the handler's thread.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;

/**
 * Takes the one fix of requestSingleUpdate (before API 30).
 */
public final class SingleUpdateListener implements LocationListener {
    public final Handler handler;
    public final ReplyGuard guard;
    public final ReplyCallback callback;

    public SingleUpdateListener(Handler handler, ReplyGuard guard, ReplyCallback callback) {
        this.handler = handler;
        this.guard = guard;
        this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // The reply runs on the handler's thread, whichever thread delivered the fix.
        handler.post(new ReplyTask(guard, callback, AppHelpers.toPlainMap(location), 2));
    }
}
