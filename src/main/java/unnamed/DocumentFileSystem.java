package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.obvatra.files.NativeFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.ByteStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared "files" folder (the tree picked with pickFolder "files", with write access) that the
 * computer browses while shareFiles has sharing on, and the file requests it sends.
 *
 * libobvatra_bridge calls onRequests() on MainActivity.instance when requests have arrived; they
 * are drained on a worker thread (BackgroundWorker kind 0). Each request is the JSON text that
 * NativeFiles.next() returns, and is answered with one NativeFiles.reply(id, name, bytes):
 * - {"id": 1, "op": "list", "path": "Docs"}: name is the folder's name, bytes the UTF-8 JSON array
 *   of its entries, each {"name", "folder" (boolean), "size", "modified" (ms)}.
 * - {"id": 2, "op": "read", "path": "Docs/a.txt"}: name is the file's name, bytes its contents.
 * - {"id": 3, "op": "write", "path": "Docs/b.txt"}: NativeFiles.body(3) is stored as b.txt in
 *   Docs, replacing a file of that name; name is "b.txt", bytes are empty.
 * path is relative to the shared folder, '/' between names, "" for the folder itself; each name
 * is looked up among the documents of the folder before it, so nothing outside the tree is found.
 * A request that fails is answered by replyError: name null, bytes the UTF-8 JSON
 * {"error": message for the user, "missing": true when the path isn't in the folder}.
 */
public final class DocumentFileSystem {
    private static final String[] COLUMNS = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
    private static final String FOLDER = DocumentsContract.Document.MIME_TYPE_DIR;
    private static DocumentFileSystem instance;

    public final Context context;
    /** The tree URI of the "files" folder, set when it is picked and when sharing is switched. */
    public volatile Uri sharedFolderUri;

    private DocumentFileSystem(Context context) {
        this.context = context;
    }

    /** One per application. */
    public static synchronized DocumentFileSystem getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DocumentFileSystem(application);
        }
        return instance;
    }

    /** Called by libobvatra_bridge when file requests wait in NativeFiles.next(). */
    public final void onRequests() {
        new Thread(new BackgroundWorker(0, this)).start();
    }

    public final void handleRequest(long id, JSONObject request) throws IOException, JSONException {
        Uri folder = sharedFolderUri;
        if (folder == null) {
            throw new IOException("No folder is shared on the phone.");
        }
        String op = request.getString("op");
        String path = request.optString("path");
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1);
        // A write looks up the folder the file goes in.
        boolean write = op.equals("write");
        Object[] document = find(folder, write ? path.substring(0, Math.max(slash, 0)) : path);
        // Only "read" takes a file; "list" and "write" take a folder; other ops go to the can't-do answer.
        if (document == null || FOLDER.equals(document[2]) == op.equals("read") && op.matches("list|read|write")) {
            replyError(id, "\"" + path + "\" isn't in the shared folder.", true);
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(folder, (String) document[0]);
        switch (op) {
            case "list": {
                JSONArray entries = new JSONArray();
                for (Object[] row : rows(DocumentsContract.buildChildDocumentsUriUsingTree(folder, (String) document[0]))) {
                    entries.put(new JSONObject().put("name", row[1]).put("folder", FOLDER.equals(row[2]))
                            .put("size", row[3]).put("modified", row[4]));
                }
                NativeFiles.INSTANCE.reply(id, (String) document[1], entries.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "read": {
                byte[] bytes;
                try (InputStream input = resolver.openInputStream(uri)) {
                    bytes = ByteStreamsKt.readBytes(input);
                }
                NativeFiles.INSTANCE.reply(id, (String) document[1], bytes);
                return;
            }
            case "write": {
                byte[] body = NativeFiles.INSTANCE.body(id);
                if (body == null) {
                    throw new IOException("The file didn't arrive.");
                }
                Object[] existing = child(folder, document, name);
                Uri target = existing != null
                        ? DocumentsContract.buildDocumentUriUsingTree(folder, (String) existing[0])
                        : DocumentsContract.createDocument(resolver, uri, MimeTypes.mimeTypeOf(name), name);
                try (OutputStream output = resolver.openOutputStream(target, "wt")) {
                    output.write(body);
                }
                NativeFiles.INSTANCE.reply(id, name, new byte[0]);
                return;
            }
            default:
                throw new IllegalArgumentException("The phone can't do \"" + op + "\".");
        }
    }

    public static void replyError(long id, String message, boolean missing) {
        JSONObject error = new JSONObject(MapFactory.mapOf(new ValuePair("error", message), new ValuePair("missing", missing)));
        NativeFiles.INSTANCE.reply(id, null, error.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The document at path as {id, name, mime type, size, modified}, or null. */
    private Object[] find(Uri folder, String path) {
        List<Object[]> root = rows(DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder)));
        Object[] document = root.isEmpty() ? null : root.get(0);
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                document = child(folder, document, name);
            }
        }
        return document;
    }

    private Object[] child(Uri folder, Object[] parent, String name) {
        if (parent != null && FOLDER.equals(parent[2])) {
            for (Object[] row : rows(DocumentsContract.buildChildDocumentsUriUsingTree(folder, (String) parent[0]))) {
                if (name.equals(row[1])) {
                    return row;
                }
            }
        }
        return null;
    }

    private List<Object[]> rows(Uri uri) {
        ArrayList<Object[]> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, COLUMNS, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                rows.add(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4)});
            }
        }
        return rows;
    }
}
