/*
 * Exposes files kept in the Received directory of the app's external files directory through a
 * read-only content provider. Both openFile and query go through resolveFile, which maps the URI
 * path onto that directory and compares canonical paths. When resolveFile yields null, openFile
 * throws and query returns null. The insert, delete and update operations change nothing and
 * return null or 0.
 */
package app.obvatra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.MimeTypes;
import unnamed.StringUtils;

/**
 * Serves files from the Received folder, read-only. Only files under that folder are reachable.
 */
public final class ReceivedFiles extends ContentProvider {

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "rt".
        if (!"r".equals(mode)) throw new SecurityException("read-only");
        File file = resolveFile(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String segment = uri.getLastPathSegment();
        // The MIME type is derived from the last path segment alone, with no check that the file
        // exists.
        return MimeTypes.mimeTypeOf(segment == null ? "" : segment);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveFile(uri);
        if (file == null) return null;
        // Returns one row with the file name and its byte length; the requested projection is not
        // consulted.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    public final File resolveFile(Uri uri) {
        try {
            Context context = getContext();
            if (context == null) return null;
            File root = context.getExternalFilesDir(null);
            if (root == null) return null;
            // The root is canonicalized too, so the prefix test below compares two resolved paths.
            File received = new File(root, "Received").getCanonicalFile();
            String path = uri.getPath();
            if (path == null) return null;
            // Leading slashes are removed so the URI path is joined beneath the Received directory
            // rather than treated as absolute. Canonicalizing then resolves ".." and symlinks: for
            // example, "/../secret.txt" becomes root/secret.txt.
            File target = new File(received, StringUtils.removePrefix(path, "/")).getCanonicalFile();
            String prefix = received.getPath() + File.separator;
            // The trailing separator in the prefix rejects the Received directory itself and
            // siblings such as "ReceivedOld". Given the example above, root/secret.txt fails this
            // test, so the method returns null.
            if (!target.getPath().startsWith(prefix)) return null;
            // Directories and missing files give null, just like paths outside the folder.
            return target.isFile() ? target : null;
        } catch (IOException notResolvable) {
            // A canonicalization failure propagates as the original IOException even though the
            // method declares no checked exception.
            throw rethrow(notResolvable);
        }
    }

    // Throws the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown as is. The RuntimeException return
        // type only lets callers write "throw rethrow(e)" to end the branch.
        throw (T) thrown;
    }
}
