package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.obvatra.MainActivity;
import app.obvatra.TransferNotice;

import java.net.URLConnection;

/**
 * MIME types by file name, and the running activity.
 */
public final class MimeTypes {
    public static MainActivity activity;

    private MimeTypes() {
    }

    /** The type that the file name's extension gives; unknown names are binary data. */
    public static String mimeTypeOf(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The accept or decline answer to a transfer notice, broadcast to TransferNotice.Answer. The
     * two answers differ in their action, so neither replaces the other.
     */
    public static PendingIntent buildActionIntent(Context context, String transferId, boolean accept) {
        Intent answer = new Intent(context, TransferNotice.Answer.class)
                .setAction(accept ? "app.obvatra.ACCEPT" : "app.obvatra.DECLINE")
                .putExtra("transfer", transferId)
                .putExtra("accept", accept);
        return PendingIntent.getBroadcast(context, transferId.hashCode(), answer,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
