package app.obvatra;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.obvatra.media.ShareService;
import unnamed.TransferListener;

/** Transfer notifications: the receiver of their answers. */
public final class TransferNotice {
    private TransferNotice() {
    }

    /**
     * Handles the accept or decline answer from a transfer notification and passes it to the
     * current transfer listener, if one is set.
     */
    public static final class Answer extends BroadcastReceiver {

        /**
         * The notification is cancelled by the transfer id's hash, which must match the id it was
         * posted under. A missing "accept" counts as decline.
         */
        @Override public final void onReceive(Context context, Intent intent) {
            String transferId = intent.getStringExtra("transfer");
            if (transferId == null) return;
            context.getSystemService(NotificationManager.class).cancel(transferId.hashCode());
            TransferListener listener = ShareService.transferListener;
            // With no listener set, the answer is lost, but the notification is still cancelled.
            if (listener != null) listener.answer(transferId, intent.getBooleanExtra("accept", false));
        }
    }
}
