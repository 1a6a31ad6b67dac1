/*
 * Drives the picture channel methods of a started MainActivity under Robolectric and waits for
 * each answer by idling the main looper. Picker calls are completed by handing the activity a
 * RESULT_OK Intent for the request it started: 46 for a picture, 45 for a folder. The photoBatch
 * tests build a document tree over files in the cache folder. Tree serves their metadata as a
 * content provider, and suppliers registered on the shadow content resolver serve their bytes. The
 * files must be written before pickPhotosFolder runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.obvatra.Dart;
import app.obvatra.MainActivity;

import io.flutter.embedding.engine.dart.DartSide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The channel methods pickPicture, pictures, pictureJpeg, removePicture and photoBatch. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * A new activity is started before each test, so pictures and a picked folder from one test do
     * not carry into the next.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Dart.start();
    }

    /** The answer of a call, once the app's threads have given it. */
    private Object answer(String method, Object... keysAndValues) throws Exception {
        // Sends the call and blocks until it is answered; keysAndValues alternate key, value.
        return done(Dart.call(activity, method, keysAndValues));
    }

    private static Object done(DartSide.Answer answer) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // that replies posted there are delivered; if the answer is still not done, the assertion
        // fails instead of the test hanging.
        for (int i = 0; i < 500 && !answer.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(answer.done);
        return answer.value;
    }

    /** Runs a picker call and delivers data as the result of the activity it started. */
    private Object pick(int requestCode, Uri data, String method, Object... keysAndValues) throws Exception {
        DartSide.Answer answer = Dart.call(activity, method, keysAndValues);
        // The call must have started an activity for a result; its request code tells which picker
        // was opened.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivers the pick as if the user had chosen data, reusing the started intent so the
        // result matches its request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(data));
        return done(answer);
    }

    /**
     * Parent folders are made first, so nested names such as "DCIM/Camera/c.jpg" work; the file is
     * returned so callers can set its modification time.
     */
    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void pickedPictureIsSavedListedReadAndRemoved() throws Exception {
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 8 by 6 PNG, so that decoding succeeds and the saved copy can be checked as a
            // JPEG.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = (String) pick(46, Uri.fromFile(png), "pickPicture", "device", "ab:12-cd");

        // The device name keeps only its letters and digits.
        assertEquals(new File(activity.getFilesDir(), "pictures/ab12cd.jpg").getPath(), path);
        byte[] saved = Files.readAllBytes(new File(path).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded rather than
        // copied.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        // pictures maps each cleaned device name to its saved file path.
        assertEquals(Collections.singletonMap("ab12cd", path), answer("pictures"));
        assertArrayEquals(saved, (byte[]) answer("pictureJpeg", "path", path));

        // removePicture takes the same raw device name and reaches the same "ab12cd" entry.
        answer("removePicture", "device", "ab:12-cd");
        assertEquals(Collections.emptyMap(), answer("pictures"));
    }

    @Test
    public void failedLoadOrReadAnswersNull() throws Exception {
        // As on Android, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = write("notes.txt", "not an image".getBytes());
        // A picked file that does not decode answers null and saves nothing, as the empty listing
        // below confirms.
        assertNull(pick(46, Uri.fromFile(text), "pickPicture", "device", "phone"));
        assertEquals(Collections.emptyMap(), answer("pictures"));
        // Reading a path with no file behind it answers null rather than failing the call.
        assertNull(answer("pictureJpeg", "path", new File(activity.getFilesDir(), "none.jpg").getPath()));
    }

    @Test
    public void photoBatchAnswersNewerImagesOnceAPhotosFolderIsPicked() throws Exception {
        // With no photos folder picked yet, photoBatch answers null.
        assertNull(answer("photoBatch", "since", 0));

        // With since 1000, a.jpg at exactly 1000 is left out, notes.txt is left out as text/plain,
        // and c.jpg in a subfolder is found; the batch is ordered by time, c.jpg at 2000 and then
        // b.png at 3000.
        write("DCIM/a.jpg", new byte[]{1}).setLastModified(1000);
        write("DCIM/b.png", new byte[]{2}).setLastModified(3000);
        write("DCIM/Camera/c.jpg", new byte[]{3}).setLastModified(2000);
        write("DCIM/notes.txt", new byte[]{4}).setLastModified(4000);
        pickPhotosFolder();

        List<Map> batch = (List<Map>) answer("photoBatch", "since", 1000);
        assertEquals(2, batch.size());
        assertEquals("c.jpg", batch.get(0).get("name"));
        assertEquals(2000L, batch.get(0).get("modified"));
        assertArrayEquals(new byte[]{3}, (byte[]) batch.get(0).get("bytes"));
        assertEquals("b.png", batch.get(1).get("name"));
        assertEquals("image/png", batch.get(1).get("mime"));
    }

    @Test
    public void photoBatchEndsOnlyBetweenTwoTimes() throws Exception {
        // big.jpg alone fills BATCH_BYTES, yet same.jpg, with the same time 1000, still joins the
        // batch, because a batch may only end where the modification time changes; next.jpg at
        // 2000 is left for the following call.
        write("DCIM/big.jpg", new byte[(int) PhotoBatchTask.BATCH_BYTES]).setLastModified(1000);
        write("DCIM/same.jpg", new byte[]{1}).setLastModified(1000);
        write("DCIM/next.jpg", new byte[]{2}).setLastModified(2000);
        pickPhotosFolder();

        List<Map> batch = (List<Map>) answer("photoBatch", "since", 0);
        assertEquals(2, batch.size());
        assertEquals(1000L, batch.get(1).get("modified"));
        // Asking again from the last time in the batch, 1000, picks up where it stopped.
        assertEquals("next.jpg", ((List<Map>) answer("photoBatch", "since", 1000)).get(0).get("name"));
    }

    /**
     * The DCIM folder under the cache folder, picked as the photos folder through request 45. The
     * files' documents are read through the content resolver's streams.
     */
    private void pickPhotosFolder() throws Exception {
        // Robolectric constructs the provider itself, so its root is handed over through the
        // static field, and it must be set before setup.
        Tree.root = activity.getCacheDir();
        Robolectric.setupContentProvider(Tree.class, "photos.test");
        Uri tree = DocumentsContract.buildTreeDocumentUri("photos.test", "DCIM");
        for (String id : new String[]{"DCIM/a.jpg", "DCIM/b.png", "DCIM/Camera/c.jpg", "DCIM/big.jpg", "DCIM/same.jpg", "DCIM/next.jpg"}) {
            File file = new File(Tree.root, id);
            // The content resolver's streams for each document URI open the file only when read,
            // so ids whose file a test never wrote are harmless.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, id), () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    // The supplier cannot throw a checked exception, so the IOException is
                    // wrapped.
                    throw new UncheckedIOException(e);
                }
            });
        }
        // Picking the tree for kind "photos" answers the tree's document id.
        assertEquals("DCIM", pick(45, tree, "pickFolder", "kind", "photos"));
    }

    /** A document tree over files under root: document ids are paths relative to root. */
    public static final class Tree extends ContentProvider {
        static File root;

        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Serves both a single document and a children listing; listing URIs end in "/children". A
         * child's id is the parent's id plus "/" plus its name, for example "DCIM" then
         * "DCIM/Camera" then "DCIM/Camera/c.jpg", matching the ids registered for streams.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            File file = new File(root, id);
            // Only the requested columns are filled; a requested column absent from the row map
            // gets null.
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean children = uri.getPath().endsWith("/children");
            File[] files = children ? file.listFiles() : new File[]{file};
            for (File each : files) {
                String name = each.getName();
                // Folders get the directory type; otherwise the type comes from the extension, so
                // anything other than .png or .jpg reads as text/plain.
                String mime = each.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                        : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
                Map<String, Object> row = new HashMap<>();
                row.put(DocumentsContract.Document.COLUMN_DOCUMENT_ID, children ? id + "/" + name : id);
                row.put(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name);
                row.put(DocumentsContract.Document.COLUMN_MIME_TYPE, mime);
                row.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, each.lastModified());
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) builder.add(row.get(column));
            }
            return cursor;
        }

        /**
         * The tree is read-only: the other provider operations change nothing.
         */
        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
