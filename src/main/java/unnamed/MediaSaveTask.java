/*
 * Runs a file job chosen by mode off the UI thread and reports back by posting a TaskRunnable
 * through runOnUiThread. In mode 0 on Android Q and later, each listed file is copied into a
 * pending MediaStore Downloads entry whose folder mirrors its location below the base directory.
 * The entry is then published, and the source is deleted along with any directories it leaves
 * empty. The callback gets the content URIs, with the original path kept for a file that failed;
 * below Q the input list passes through as is. In other modes a bitmap is written as JPEG through
 * a temporary file, and the callback gets the final path or null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.obvatra.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0 moves received files into the public Downloads collection; any other mode stores a
 * bitmap as a JPEG file. The result is handed to the callback on the UI thread.
 */
public final class MediaSaveTask implements Runnable {

    /**
     * Picks the branch in run: 0 for the Downloads move, and any other value for the bitmap save.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * A base directory File in mode 0, and a target file path String otherwise.
     */
    public final Object input;
    /**
     * A List of source file paths in mode 0, and the source bitmap Uri otherwise.
     */
    public final Object payload;
    public final Callback callback;

    public MediaSaveTask(MainActivity activity, Object input, Object payload, Callback callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0: {
                File base = (File) input;
                Iterable<String> paths = (List<String>) payload;
                Context context = this.activity.getApplicationContext();
                // RELATIVE_PATH, IS_PENDING and MediaStore.Downloads exist only from Android Q, so
                // older devices skip the move and get back the paths they passed in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = context.getContentResolver();
                    // The output gets one entry per input path, in input order.
                    ArrayList<String> savedPaths = new ArrayList<>(CollectionSizes.sizeOrDefault(paths));
                    for (String inputPath : paths) {
                        File source = new File(inputPath);
                        Object result;
                        try {
                            String relPath;
                            File sourceParent = source.getParentFile();
                            if (sourceParent != null) {
                                // Both sides are canonical so the prefix strip matches through
                                // symlinks or dot segments; for example, base /d/in and parent
                                // /d/in/a/b give a/b once the leading slash is trimmed.
                                String parentPath = sourceParent.getCanonicalPath();
                                if (parentPath != null) {
                                    relPath = StringUtils.trimStart(StringUtils.removePrefix(parentPath, base.getCanonicalPath()), '/');
                                } else {
                                    relPath = null;
                                }
                            } else {
                                relPath = null;
                            }
                            // A file with no usable parent goes straight into the Obvatra folder.
                            if (relPath == null) {
                                relPath = "";
                            }

                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypes.mimeTypeOf(source.getName()));

                            Iterable<String> pathParts = ArrayUtil.asList(new String[]{
                                    Environment.DIRECTORY_DOWNLOADS, "Obvatra", relPath});
                            ArrayList<String> parts = new ArrayList<>();
                            for (String part : pathParts) {
                                // Skipping empty parts avoids a doubled or trailing slash, e.g. a
                                // file directly in base goes to Download/Obvatra.
                                if (part.length() > 0) {
                                    parts.add(part);
                                }
                            }
                            // Parts are joined with slashes, so relPath a/b gives
                            // Download/Obvatra/a/b.
                            String path = CollectionJoiner.joinToString(parts, "/", null, null, null, 62);
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);

                            // IS_PENDING 1 keeps the entry hidden from other apps until the copy
                            // completes and the flag is reset to 0 below.
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                            try {
                                OutputStream os = resolver.openOutputStream(uri);
                                try {
                                    FileInputStream fis = new FileInputStream(source);
                                    try {
                                        // If the copy fails, the input stream is closed with the
                                        // error attached and the error is rethrown, so the
                                        // enclosing handler closes the output stream too.
                                        Closeables.copy(fis, os);
                                    } catch (Throwable copyError) {
                                        Closeables.closeFinally(fis, copyError);
                                        throw copyError;
                                    }
                                    fis.close();
                                } catch (Throwable writeError) {
                                    Closeables.closeFinally(os, writeError);
                                    throw writeError;
                                }
                                os.close();
                                ContentValues readyValues = new ContentValues();
                                readyValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                // Publishing happens only after both streams are closed, so the
                                // entry becomes visible only with its full content.
                                resolver.update(uri, readyValues, null, null);
                            } catch (Exception error) {
                                // Drop the incomplete MediaStore entry
                                resolver.delete(uri, null, null);
                                throw error;
                            }
                            // The source is deleted only after a successful publish; any earlier
                            // error jumps to the outer catch and leaves the source in place.
                            source.delete();
                            File current = source.getParentFile();

                            // Remove directories left empty, up to the base directory
                            while (current != null) {
                                String currentCanonical = current.getCanonicalPath();
                                String canonicalBase = base.getCanonicalPath();
                                // The walk stops on reaching base, so base itself is kept even
                                // when it is empty.
                                boolean isRoot = Equality.areEqual(currentCanonical, canonicalBase);
                                if (isRoot) {
                                    break;
                                }
                                // list() returns null for a non-directory or on an I/O error, and
                                // that ends the walk just as a non-empty directory does.
                                String[] files = current.list();
                                if (files != null && files.length == 0) {
                                    current.delete();
                                    current = current.getParentFile();
                                } else {
                                    break;
                                }
                            }
                            // On success, the entry recorded for this file is its content URI
                            // string.
                            result = uri.toString();
                        } catch (Throwable t) {
                            result = new Failure(t);
                        }

                        Throwable exception = ResultUnwrapper.exceptionOrNull(result);
                        if (exception != null) {
                            Log.w("obvatra", "couldn't move " + source.getName() + " to Downloads", exception);
                        }
                        // A failed file falls back to its original input path, which keeps the
                        // output list aligned with the input.
                        if (result instanceof Failure) {
                            result = inputPath;
                        }
                        savedPaths.add((String) result);
                    }
                    paths = savedPaths;
                }
                // The callback is posted in every mode-0 case, including below Android Q, where
                // paths is still the input list.
                this.activity.runOnUiThread(new TaskRunnable(14, this.callback, paths));
                break;
            }
            default: {
                String filePath = (String) input;
                Uri bitmapUri = (Uri) payload;
                Context context = this.activity.getApplicationContext();
                Object result;
                try {
                    Bitmap bitmap = BitmapStorage.loadBitmap(context, bitmapUri);
                    File destFile = BitmapStorage.getFile(context, filePath);
                    // Writing to a sibling .tmp file and renaming it afterwards means destFile is
                    // only touched once the JPEG has been fully written.
                    File tmpFile = new File(destFile.getPath() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    try {
                        // 85 is the JPEG quality on the 0 to 100 scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    } catch (Throwable writeError) {
                        Closeables.closeFinally(fos, writeError);
                        throw writeError;
                    }
                    fos.close();
                    tmpFile.renameTo(destFile);
                    result = destFile.getPath();
                } catch (Throwable t) {
                    result = new Failure(t);
                }
                // Any failure, whether in loading, opening or compressing, reaches the callback as
                // a null path.
                String savedPath = (String) (!(result instanceof Failure) ? result : null);
                this.activity.runOnUiThread(new TaskRunnable(10, this.callback, savedPath));
                break;
            }
        }

    }
}
