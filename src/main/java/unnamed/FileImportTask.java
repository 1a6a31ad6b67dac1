package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import app.obvatra.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Kind 5: copies the picked documents (content URIs) into the app's cache, where the app and its
 * native library can read them as files, and answers the callback on the UI thread with their
 * paths. A document that can't be read is left out.
 */
public final class FileImportTask implements Runnable {
    public final MainActivity activity;
    public final List<?> uris;
    public final Callback callback;
    public final int kind;

    public FileImportTask(MainActivity activity, List<?> uris, Callback callback, int kind) {
        this.activity = activity;
        this.uris = uris;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new TaskRunnable(14, callback, importFiles(activity, uris)));
    }

    /**
     * Each document keeps its display name, in a folder of its own under cache/Picked, so two
     * documents of the same name don't meet.
     */
    public static List<String> importFiles(Context context, List<?> uris) {
        ContentResolver resolver = context.getContentResolver();
        File batch = new File(new File(context.getCacheDir(), "Picked"), String.valueOf(System.currentTimeMillis()));
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = (Uri) uris.get(i);
            try {
                String name = null;
                try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                }
                if (name == null) {
                    name = uri.getLastPathSegment();
                }
                File file = new File(new File(batch, String.valueOf(i)), new File(name == null ? "file" : name).getName());
                file.getParentFile().mkdirs();
                try (InputStream input = resolver.openInputStream(uri); OutputStream output = new FileOutputStream(file)) {
                    Closeables.copy(input, output);
                }
                paths.add(file.getPath());
            } catch (Exception e) {
                Log.w("obvatra", "couldn't import " + uri, e);
            }
        }
        return paths;
    }
}
