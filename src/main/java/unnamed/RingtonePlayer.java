package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

/**
 * Plays the phone's default ringtone in a loop for startRing until stopRing, or until the
 * activity is destroyed and detaches it. The activity reaches it through its pluginHost.
 */
public final class RingtonePlayer {
    public final Context context;
    public MediaPlayer player;

    public RingtonePlayer(Context context) {
        this.context = context;
    }

    public final synchronized void start() {
        if (player != null) return;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
        } catch (Exception e) {
            Log.w("obvatra", "no ringtone", e);
            mediaPlayer.release();
        }
    }

    public final synchronized void stop() {
        if (player == null) return;
        player.stop();
        player.release();
        player = null;
    }

    /** The activity is going away: the ringtone stops with it. */
    public final void detach() {
        stop();
    }
}
