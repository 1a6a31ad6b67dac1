package unnamed;

import android.app.Activity;
import android.view.WindowInsets;

/**
 * Reads window insets on API 30 and later.
 */
public final class WindowInsetsReader {
    private WindowInsetsReader() {
    }

    /** The insets of the activity's current window. */
    public static WindowInsets currentInsets(Activity activity) {
        return activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
    }
}
