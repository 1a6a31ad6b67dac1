package unnamed;

import android.media.AudioManager;
import android.os.Handler;

/**
 * Kind 0 polls the audio mode every second before API 31, where no mode listener exists, and
 * hands it to the call monitor. CallMonitor.stop removes it from the handler.
 */
public final class MonitorRunnable implements Runnable {
    public final int kind;
    public final CallMonitor monitor;

    public MonitorRunnable(int kind, CallMonitor monitor) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        new DispatchTask(monitor, ((AudioManager) monitor.audioManager).getMode(), 0).run();
        ((Handler) monitor.handler).postDelayed(this, 1000L);
    }
}
