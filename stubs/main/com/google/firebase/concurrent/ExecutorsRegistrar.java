package com.google.firebase.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import unnamed.LazyRef;

/**
 * Stand-in for Firebase's shared executors as this app's build saw them (the served library has
 * other members): BG_EXECUTOR for background work, BLOCKING_EXECUTOR for blocking work,
 * LITE_EXECUTOR for light work. Each is made on first use; their threads are daemons, so they
 * never keep the process alive.
 */
public final class ExecutorsRegistrar {
    public static final LazyRef BG_EXECUTOR = new LazyRef(() -> pool("background", Math.max(2, Runtime.getRuntime().availableProcessors())));
    public static final LazyRef BLOCKING_EXECUTOR = new LazyRef(() -> pool("blocking", 4));
    public static final LazyRef LITE_EXECUTOR = new LazyRef(() -> pool("lite", 1));

    private ExecutorsRegistrar() {
    }

    private static ScheduledExecutorService pool(String name, int threads) {
        return Executors.newScheduledThreadPool(threads, work -> {
            Thread thread = new Thread(work, "firebase-" + name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
