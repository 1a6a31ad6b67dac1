package unnamed;

import android.content.Intent;

/**
 * A delivered intent that a service must finish in time; BackgroundWorker kind 9 finishes pending
 * when it did not.
 */
public final class IntentServiceTimeout {
    public final Intent intent;
    public final TaskSource pending = new TaskSource();

    public IntentServiceTimeout(Intent intent) {
        this.intent = intent;
    }
}
