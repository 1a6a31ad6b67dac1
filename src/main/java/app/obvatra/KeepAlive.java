/*
 * A started service that keeps the app in the foreground with an ongoing notification and, on
 * request, a partial wake lock. Each start command rebuilds the notification from the "text" extra
 * and then acquires or releases the lock according to the "awake" extra, so the latest start
 * decides the state. onDestroy drops any lock still held.
 */
package app.obvatra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.obvatra.mg.R;

import java.util.Locale;

import unnamed.ForegroundHelper;
import unnamed.NotificationChannels;

public final class KeepAlive extends Service {

    /**
     * Non-null only while the latest start asked for "awake"; onStartCommand and onDestroy both
     * read and clear it.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra falls back to the default text.
        String text = intent == null ? null : intent.getStringExtra("text");
        if (text == null) text = "Obvatra is connected";
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            // Use the language chosen in the app, if any, for the channel name
            String language = getSharedPreferences("obvatra", MODE_PRIVATE).getString("app.language", null);
            Resources resources;
            if (language == null) {
                resources = getResources();
            } else {
                // Copies the current configuration so only the locale changes, leaving the
                // service's own resources untouched.
                Configuration configuration = new Configuration(getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(language));
                resources = createConfigurationContext(configuration).getResources();
            }
            String channelName = resources.getString(R.string.channel_staying, new Object[0]);
            // Re-creating an existing channel updates its name, so a changed app language takes
            // effect on the next start.
            nm.createNotificationChannel(NotificationChannels.createStayingChannel(channelName));
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Below Android O, a plain builder is used, since there are no channels.
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.stayingBuilder(this)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_stat_obvatra)
                .setContentTitle("Obvatra").setContentText(text).setOngoing(true)
                .setContentIntent(pi).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundHelper.startKeepAliveForeground(this, notification);
        } else {
            // Id 8 is reused on every start, so each call replaces the previous notification.
            startForeground(8, notification);
        }
        boolean awake = intent != null && intent.getBooleanExtra("awake", false);
        // A repeated "awake" start keeps the existing lock instead of acquiring a second one.
        if (awake && wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obvatra:heartbeats");
            // Without reference counting, the single release below frees the lock. It has no
            // timeout, so it stays held until released.
            lock.setReferenceCounted(false);
            lock.acquire();
            wakeLock = lock;
        } else if (!awake && wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
    }
}
