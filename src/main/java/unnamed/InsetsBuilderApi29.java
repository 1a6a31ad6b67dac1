package unnamed;

import android.view.WindowInsets;

/**
 * Builds empty window insets on API 29 and later.
 */
public class InsetsBuilderApi29 extends InsetsBuilderLegacy {
    @Override
    public WindowInsets build() {
        return new WindowInsets.Builder().build();
    }
}
