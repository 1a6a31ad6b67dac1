package app.obvatra;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import unnamed.CameraUtil;
import unnamed.NameList;
import unnamed.StringUtils;
import unnamed.TaskRunnable;

/**
 * Receives files and text shared from other apps. Shared files are handed to a background task;
 * without files, the main screen is opened with any shared text.
 */
public final class ShareTarget extends Activity {

    /**
     * Files are taken from the first non-empty source only, so the sources are never merged.
     */
    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        NameList uris = CameraUtil.newNameList();

        // Files come from the stream list, else the single stream extra, else the clip data.
        ArrayList<Uri> extras = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (extras != null) uris.addAll(extras);
        if (uris.isEmpty()) {
            Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (single != null) uris.add(single);
        }
        if (uris.isEmpty()) {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0, n = clip.getItemCount(); i < n; i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) uris.add(uri);
                }
            }
        }
        NameList files = CameraUtil.distinct(uris);

        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String sharedText = text == null ? null : text.toString();

        if (files.isEmpty()) {
            // No files: open the main screen, passing along any shared text.
            Intent open = new Intent(this, MainActivity.class).setAction("app.obvatra.SHARED");
            // Blank text is not forwarded; the main screen still opens.
            if (sharedText != null && !StringUtils.isBlank(sharedText)) {
                open.putExtra("app.obvatra.text", sharedText);
            }
            // CLEAR_TOP with SINGLE_TOP reuses a running main screen and delivers the intent to
            // its onNewIntent instead of stacking a new one.
            startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        // With files, this activity is handed to the task and is not finished here.
        new Thread(new TaskRunnable(15, this, files)).start();
    }
}
