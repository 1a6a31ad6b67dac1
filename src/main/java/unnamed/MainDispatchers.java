/*
 * Static setup that fixes DEFAULT_MODE at 0 and, depending on the kotlinx.coroutines.main.delay
 * system property, touches either the default delay executor or the default and main dispatchers.
 */
package unnamed;

public abstract class MainDispatchers {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        // The reads below only make sure the dispatcher classes are initialized.
        int initMarker = CoroutineProperties.INIT;
        String mainDelay = null;
        try {
            // A SecurityException leaves mainDelay null, which takes the same branch as an unset
            // property.
            mainDelay = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException e) {
        }
        // parseBoolean is true only for "true" in any letter case, so every other value also picks
        // the delay executor.
        if (mainDelay != null ? !Boolean.parseBoolean(mainDelay) : true) {
            DefaultDelayExecutor executor = DefaultDelayExecutor.INSTANCE;
        } else {
            SchedulerDispatcher defaultDispatcher = DispatcherHolder.DEFAULT;
            MainDispatcher mainDispatcher = MainDispatcherHolder.MAIN;
            MainDispatcher immediate = mainDispatcher.immediate;
            if (mainDispatcher == null) {
                DefaultDelayExecutor executor = DefaultDelayExecutor.INSTANCE;
            }
        }
    }
}
