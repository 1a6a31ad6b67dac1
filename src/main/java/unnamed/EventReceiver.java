package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.obvatra.MainActivity;

/**
 * Kind 0 tells the Dart UI that the USB accessory went away (usbPort null); kind 1 sends the
 * battery status at once when the charger is plugged in or out.
 */
public final class EventReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int kind;

    public EventReceiver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SchedulerProvider channel = activity.channel;
        if (channel == null) return;
        if (kind == 0) channel.send("usbPort", null, null);
        else channel.send("battery", activity.getBatteryStatus(null), null);
    }
}
