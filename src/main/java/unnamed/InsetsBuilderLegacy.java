package unnamed;

import android.view.WindowInsets;

/**
 * Builds window insets where none can be read. Before API 29 the platform has no public way to
 * build them, so there are none.
 */
public class InsetsBuilderLegacy {
    public WindowInsets build() {
        return null;
    }
}
