package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ChannelHandler;
import unnamed.PushMessage;
import unnamed.TaskSource;

/**
 * Stand-in for Firebase's messaging service as this app's build saw it (the served library has
 * other members). The push service delivers each intent to it with startService: one with the
 * NEW_TOKEN action carries a new token under "token", which the push server records as issued
 * before onNewToken; any other carries a message, whose extras become a PushMessage for
 * onMessageReceived. Each intent is handled on the service's
 * own thread; when that task finishes, ChannelHandler.onResult calls finishTask(Intent) on the main thread,
 * and the service stops once no intent is left.
 */
public abstract class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int pending;
    private int lastStartId;

    public void onMessageReceived(PushMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            pending++;
            lastStartId = startId;
        }
        executor.execute(() -> {
            try {
                if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
                    PushServer.record(this, intent.getStringExtra("token"));
                    onNewToken(intent.getStringExtra("token"));
                } else if (intent != null && intent.getExtras() != null) {
                    onMessageReceived(new PushMessage(intent.getExtras()));
                }
            } finally {
                TaskSource done = new TaskSource();
                done.complete(null);
                mainHandler.post(() -> new ChannelHandler(2, this, intent).onResult(done.task));
            }
        });
        return START_NOT_STICKY;
    }

    /** One delivered intent is done; the last one stops the service. */
    public final void finishTask(Intent intent) {
        synchronized (this) {
            if (--pending == 0) stopSelfResult(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
