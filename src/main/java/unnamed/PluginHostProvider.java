package unnamed;

import java.util.function.Supplier;

import app.obvatra.MainActivity;

/**
 * Makes the activity's ringtone player (its pluginHost) on first use.
 */
public final class PluginHostProvider implements Supplier<Object> {
    public final MainActivity activity;

    public PluginHostProvider(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object get() {
        return new RingtonePlayer(activity.getApplicationContext());
    }
}
