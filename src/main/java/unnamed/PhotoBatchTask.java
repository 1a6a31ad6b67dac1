package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.obvatra.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.io.ByteStreamsKt;

/**
 * photoBatch: reads the photos folder (a document tree, subfolders included) for the images
 * modified after since and answers the next batch of them, oldest first, each as a map of name,
 * mime, modified (milliseconds) and bytes. The caller asks for the following batch with the last
 * modified time it got, so a batch ends only between two different times. Null answers a folder
 * that can't be read. The provider's lock is held while a batch is read, so batches asked for at
 * once are read one after another.
 */
public final class PhotoBatchTask implements Runnable {
    /** A batch takes no further photos once it holds this many bytes (it always takes one). */
    static final long BATCH_BYTES = 8L << 20;

    public final RequestBuilder provider;
    public final MainActivity activity;
    public final Uri folder;
    public final long since;
    public final Callback result;

    public PhotoBatchTask(RequestBuilder provider, MainActivity activity, Uri folder, long since, Callback result) {
        this.provider = provider;
        this.activity = activity;
        this.folder = folder;
        this.since = since;
        this.result = result;
    }

    @Override
    public final void run() {
        Object batch;
        try {
            synchronized (this.provider) {
                batch = readBatch(this.activity.getContentResolver());
            }
        } catch (Throwable th) {
            Log.w("obvatra", "couldn't read the photos folder", th);
            batch = null;
        }
        this.activity.runOnUiThread(new TaskRunnable(10, this.result, batch));
    }

    private List<Map> readBatch(ContentResolver resolver) throws IOException {
        ArrayList<Object[]> photos = new ArrayList<>();
        collect(resolver, DocumentsContract.getTreeDocumentId(this.folder), photos);
        Collections.sort(photos, (a, b) -> Long.compare((Long) a[3], (Long) b[3]));
        ArrayList<Map> batch = new ArrayList<>();
        long total = 0;
        long lastModified = 0;
        for (Object[] photo : photos) {
            long modified = (Long) photo[3];
            if (total >= BATCH_BYTES && modified != lastModified) {
                break;
            }
            byte[] bytes;
            try (InputStream input = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(this.folder, (String) photo[0]))) {
                if (input == null) {
                    throw new FileNotFoundException((String) photo[1]);
                }
                bytes = ByteStreamsKt.readBytes(input);
            }
            batch.add(MapFactory.mapOf(new ValuePair("name", photo[1]), new ValuePair("mime", photo[2]),
                    new ValuePair("modified", modified), new ValuePair("bytes", bytes)));
            total += bytes.length;
            lastModified = modified;
        }
        return batch;
    }

    /** Adds {documentId, name, mime, modified} of each image under the document newer than since. */
    private void collect(ContentResolver resolver, String documentId, List<Object[]> photos) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(this.folder, documentId);
        Cursor cursor = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null);
        if (cursor == null) {
            throw new FileNotFoundException(children.toString());
        }
        try {
            while (cursor.moveToNext()) {
                String mime = cursor.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    collect(resolver, cursor.getString(0), photos);
                } else if (mime != null && mime.startsWith("image/") && cursor.getLong(3) > this.since) {
                    photos.add(new Object[]{cursor.getString(0), cursor.getString(1), mime, cursor.getLong(3)});
                }
            }
        } finally {
            cursor.close();
        }
    }
}
