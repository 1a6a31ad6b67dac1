package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.function.Consumer;

import app.obvatra.mg.R;

/**
 * Takes the answer of LocationManager.getCurrentLocation (API 30+). The platform gives null when
 * it found no fix, which is answered as the timeout error.
 */
public final class CurrentLocationConsumer implements Consumer<Location> {
    public final Context context;
    public final Handler handler;
    public final ReplyGuard guard;
    public final ReplyCallback callback;

    public CurrentLocationConsumer(Context context, Handler handler, ReplyGuard guard, ReplyCallback callback) {
        this.context = context;
        this.handler = handler;
        this.guard = guard;
        this.callback = callback;
    }

    @Override
    public final void accept(Location location) {
        if (location == null) {
            AppHelpers.postLocationError(handler, guard, callback, BitmapStorage.getString(context, R.string.locate_timeout));
        } else {
            handler.post(new ReplyTask(guard, callback, AppHelpers.toPlainMap(location), 2));
        }
    }
}
