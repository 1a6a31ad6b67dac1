package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs off the main thread, on a shared pool of daemon threads.
 */
public final class BackgroundTasks {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "obvatra-background");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundTasks() {
    }

    public static void run(Runnable task) {
        EXECUTOR.execute(task);
    }
}
