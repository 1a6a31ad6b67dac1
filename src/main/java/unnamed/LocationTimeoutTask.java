package unnamed;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;

import app.obvatra.mg.R;

/**
 * Runs when a live location request found no fix in time: it cancels the request and answers the
 * timeout error.
 */
public final class LocationTimeoutTask implements Runnable {
    public final CancellationSignal cancellationSignal;
    public final Context context;
    public final Handler handler;
    public final ReplyGuard guard;
    public final ReplyCallback callback;

    public LocationTimeoutTask(CancellationSignal cancellationSignal, Context context, Handler handler, ReplyGuard guard, ReplyCallback callback) {
        this.cancellationSignal = cancellationSignal;
        this.context = context;
        this.handler = handler;
        this.guard = guard;
        this.callback = callback;
    }

    @Override
    public final void run() {
        cancellationSignal.cancel();
        AppHelpers.postLocationError(handler, guard, callback, BitmapStorage.getString(context, R.string.locate_timeout));
    }
}
