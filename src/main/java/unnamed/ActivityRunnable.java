package unnamed;

import app.obvatra.MainActivity;

/**
 * Kind 2 is the battery poller: while the activity is resumed it sends the battery status to the
 * Dart UI and runs again a minute later. onPause removes it from the handler.
 */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.resumed) return;
        SchedulerProvider channel = activity.channel;
        if (channel != null) channel.send("battery", activity.getBatteryStatus(null), null);
        activity.mainHandler.postDelayed(this, 60_000L);
    }
}
