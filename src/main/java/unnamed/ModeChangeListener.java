package unnamed;

import android.media.AudioManager;

/**
 * Hands each audio mode change (API 31+) to the call monitor, which sends the call state on a
 * change.
 */
public final class ModeChangeListener implements AudioManager.OnModeChangedListener {
    public final CallMonitor monitor;

    public ModeChangeListener(CallMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onModeChanged(int mode) {
        new DispatchTask(monitor, mode, 0).run();
    }
}
