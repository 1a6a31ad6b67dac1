/*
 * Forwards the fits-system-windows flag to the window's decor setting.
 */
package unnamed;

import android.view.Window;

public abstract class WindowInsetsHelper {
	public static void setFitsSystemWindows(Window window, boolean fitsSystemWindows) {
        window.setDecorFitsSystemWindows(fitsSystemWindows);
	}
}
