package unnamed;

import android.app.Activity;

/**
 * The activity that hosts the Flutter UI.
 */
public abstract class BaseActivity extends Activity {
}
