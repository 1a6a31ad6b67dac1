package app.obvatra;

import static app.obvatra.Dart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import app.obvatra.bridge.ShadowNativeFiles;

import io.flutter.embedding.engine.dart.DartSide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files shared in, picked, served to the computer, received. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A fresh folder for each test; the folders the tests share, and the file kept outside them,
     * are made here.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void shareTargetHandsTextAndFilesToTheMainScreen() throws Exception {
        // ShareTarget forwards shared text to the started activity under the extra
        // "app.obvatra.text".
        Activity text = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello"));
        assertEquals("hello", shadowOf(text).getNextStartedActivity().getStringExtra("app.obvatra.text"));
        // Text of only whitespace is dropped, so the started activity gets no text extra at all.
        Activity blank = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "));
        assertFalse(shadowOf(blank).getNextStartedActivity().hasExtra("app.obvatra.text"));

        // The provider URI path "in/a.txt" below resolves to Received/in/a.txt, the file written
        // here.
        write(received("in/a.txt"), "alpha");
        Activity files = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://app.obvatra.mg.files/in/a.txt")));
        // The started MainActivity intent is read only once ShareTarget is finishing, which for a
        // shared stream does not happen at once.
        waitFor(files::isFinishing);
        MainActivity opened = Dart.launch(shadowOf(files).getNextStartedActivity()).get();
        // takeShare answers a map whose "files" list holds paths; the first path must hold the
        // shared content and keep the name a.txt.
        List<?> paths = (List<?>) ((Map<?, ?>) Dart.call(opened, "takeShare").value).get("files");
        assertTrue(read(paths.iterator().next()).equals("alpha") && paths.iterator().next().toString().endsWith("/a.txt"));
    }

    @Test
    public void pickFilesImportsThePickedDocuments() throws Exception {
        MainActivity main = Dart.start();
        write(received("b.txt"), "beta");
        // Two calls before any result: the first is already answered with an empty list, and only
        // the second waits for the picker.
        DartSide.Answer first = Dart.call(main, "pickFiles");
        DartSide.Answer second = Dart.call(main, "pickFiles");
        assertEquals(Collections.emptyList(), first.value);
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The picked document is the app's own provider URI for Received/b.txt, and the answer is
        // a list of readable file paths.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://app.obvatra.mg.files/b.txt")));
        assertEquals("beta", read(((List<?>) await(second)).get(0)));

        DartSide.Answer cancelled = Dart.call(main, "pickFiles");
        // The same picker intent is reused for the cancelled result, which answers the pending
        // call with an empty list.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), await(cancelled));
    }

    @Test
    public void pickFolderKeepsTheFolderWhileItsGrantLasts() throws Exception {
        File dir = temp.newFolder("Shared");
        MainActivity main = shareFolder(dir);
        // While the grant lasts, asking for the "files" folder answers the folder's name.
        assertEquals(dir.getName(), Dart.call(main, "folder", "kind", "files").value);
        // ShadowNativeFiles.sharing follows the shareFiles calls.
        assertTrue(ShadowNativeFiles.sharing);
        Dart.call(main, "shareFiles", "on", false);
        assertFalse(ShadowNativeFiles.sharing);

        // Once the persisted grant on the tree URI is released, the folder is reported as gone and
        // turning sharing on again has no effect.
        main.getContentResolver().releasePersistableUriPermission(DocumentsContract.buildTreeDocumentUri("test.folders", dir.getPath()), 3);
        assertNull(Dart.call(main, "folder", "kind", "files").value);
        Dart.call(main, "shareFiles", "on", true);
        assertFalse(ShadowNativeFiles.sharing);
    }

    @Test
    public void theComputerListsReadsAndWritesTheSharedFolder() throws Exception {
        File dir = temp.newFolder("Shared");
        write(new File(dir, "Docs/a.txt"), "alpha");
        shareFolder(dir);
        // The body for a write is looked up by its request id, so it is put in place before
        // request 13 is sent.
        ShadowNativeFiles.bodies.put(13L, "beta".getBytes());
        // Each request is a JSON object with an id, an op and a path relative to the shared
        // folder.
        ShadowNativeFiles.send("{\"id\": 11, \"op\": \"list\", \"path\": \"Docs\"}");
        ShadowNativeFiles.send("{\"id\": 12, \"op\": \"read\", \"path\": \"Docs/a.txt\"}");

        // A list reply carries a JSON array of entries in its bytes; the reply's name is the
        // listed folder's last segment, "Docs".
        JSONObject entry = new JSONArray(new String(reply(11).bytes)).getJSONObject(0);
        // Size 5 is the length of "alpha"; folder is false because a.txt is a file.
        assertEquals("Docs a.txt false 5", reply(11).name + " " + entry.get("name") + " " + entry.get("folder") + " " + entry.get("size"));
        assertEquals("a.txt alpha", reply(12).name + " " + new String(reply(12).bytes));
        // Writing a new path goes through Folders.call to create the document, then writes the
        // body from bodies.
        ShadowNativeFiles.send("{\"id\": 13, \"op\": \"write\", \"path\": \"Docs/b.txt\"}");
        assertEquals("b.txt beta", reply(13).name + " " + read(new File(dir, "Docs/b.txt")));
    }

    @Test
    public void failedFileRequestsAreAnsweredWithAnError() throws Exception {
        Dart.start();
        // With no folder shared, the reply has a null name and a JSON body with "error" and a
        // "missing" flag that is false here.
        ShadowNativeFiles.send("{\"id\": 21, \"op\": \"read\", \"path\": \"a.txt\"}");
        assertEquals("null No folder is shared on the phone. false", error(21));

        // outside.txt sits in the temp folder next to Shared, so "../outside.txt" points at a real
        // file one level up.
        write(temp.newFile("outside.txt"), "secret");
        File readme = write(new File(temp.newFolder("Shared"), "readme.txt"), "keep");
        shareFolder(readme.getParentFile());
        ShadowNativeFiles.send("{\"id\": 22, \"op\": \"read\", \"path\": \"../outside.txt\"}");
        // A path leaving the shared folder is refused, and this error sets "missing" to true.
        assertEquals("null \"../outside.txt\" isn't in the shared folder. true", error(22));
        // An op the phone does not know is refused without touching the file, as the check on
        // readme shows.
        ShadowNativeFiles.send("{\"id\": 23, \"op\": \"delete\", \"path\": \"readme.txt\"}");
        assertEquals("null The phone can't do \"delete\". false", error(23));
        assertTrue(readme.exists());
    }

    @Test
    public void receivedFilesAreOpenedCopiedAndPublished() throws Exception {
        MainActivity main = Dart.start();
        File a = write(received("Photos/a.txt"), "alpha");
        // openFile answers "done" and starts a chooser whose EXTRA_INTENT is the view intent; its
        // data URI must read back the file.
        assertEquals("done", Dart.call(main, "openFile", "path", a.getPath()).value);
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alpha", read(view.getData()));
        // A path that does not exist answers "missing" instead of starting anything.
        assertEquals("missing", Dart.call(main, "openFile", "path", a.getPath() + "x").value);

        // A file in the internal files directory, outside Received, can still be put on the
        // clipboard as a readable URI.
        File outside = write(new File(main.getFilesDir(), "c.txt"), "gamma");
        assertEquals(true, Dart.call(main, "clipboardFile", "path", outside.getPath()).value);
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("gamma", read(clipboard.getPrimaryClip().getItemAt(0).getUri()));

        // Each path is answered in order: a media store URI when published, or the path itself
        // when it could not be published.
        List<?> published = (List<?>) await(Dart.call(main, "publishDownloads", "paths", Arrays.asList(a.getPath(), a.getPath() + "x")));
        assertTrue(published.get(0).toString().startsWith("content://media/"));
        assertEquals(a.getPath() + "x", published.get(1));
        // Publishing a.txt left Photos empty, and that folder is removed too.
        assertFalse(a.getParentFile().exists());

        // With activity checks on, Robolectric resolves no handler for the view intent, so
        // openFile answers "noApp"; the file is written again because publishing removed it.
        shadowOf(main.getApplication()).checkActivities(true);
        write(a, "alpha");
        assertEquals("noApp", Dart.call(main, "openFile", "path", a.getPath()).value);
    }

    @Test
    public void receivedFilesServesOnlyFilesInReceivedAndOnlyForReading() throws Exception {
        write(received("y.txt"), "y");
        // ReceivedOld starts with the same name as Received, so only a check on whole path
        // segments keeps x.txt out.
        write(received("../ReceivedOld/x.txt"), "x");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri escaping = Uri.parse("content://app.obvatra.mg.files/../ReceivedOld/x.txt");
        // The escaping URI gets no cursor and cannot be opened for reading.
        assertNull(resolver.query(escaping, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(escaping));
        // Even a file inside Received cannot be opened in write mode.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(Uri.parse("content://app.obvatra.mg.files/y.txt"), "w"));
    }

    private static Activity share(Intent intent) {
        // setup() runs the activity through create, start and resume with the share intent.
        return Robolectric.buildActivity(ShareTarget.class, intent).setup().get();
    }

    /** Picks dir (served by Folders) as the "files" folder and turns sharing on. */
    private static MainActivity shareFolder(File dir) throws Exception {
        // Registers Folders under "test.folders" so tree URIs built with that authority resolve to
        // it.
        Robolectric.setupContentProvider(Folders.class, "test.folders");
        MainActivity main = Dart.start();
        DartSide.Answer picked = Dart.call(main, "pickFolder", "kind", "files");
        // The tree's document id is the folder's absolute path, which Folders reads straight back
        // as a File.
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folders", dir.getPath());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(dir.getName(), picked.value);
        Dart.call(main, "shareFiles", "on", true);
        return main;
    }

    private static File received(String path) {
        // Paths may contain subfolders and "..", and write creates the missing parents.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Received/" + path);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Uris are read through the ContentResolver; anything else, such as a path string from a
     * channel answer, is read as a file path.
     */
    private static String read(Object place) throws Exception {
        if (place instanceof Uri) {
            try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream((Uri) place)) {
                return new String(input.readAllBytes());
            }
        }
        return Files.readString(new File(place.toString()).toPath());
    }

    private static Object await(DartSide.Answer answer) throws Exception {
        // Polls until the Dart side has been answered, so results that arrive later on another
        // thread are seen.
        waitFor(() -> answer.done);
        return answer.value;
    }

    private static ShadowNativeFiles.Reply reply(long id) throws Exception {
        // A one-element array lets the lambda store the match; toArray scans a copy, and with
        // duplicate ids the last reply wins.
        ShadowNativeFiles.Reply[] found = new ShadowNativeFiles.Reply[1];
        waitFor(() -> {
            for (Object reply : ShadowNativeFiles.replies.toArray()) if (((ShadowNativeFiles.Reply) reply).id == id) found[0] = (ShadowNativeFiles.Reply) reply;
            return found[0] != null;
        });
        return found[0];
    }

    private static String error(long id) throws Exception {
        ShadowNativeFiles.Reply reply = reply(id);
        JSONObject error = new JSONObject(new String(reply.bytes));
        // Joins the reply's name, error message and missing flag with spaces, so one assertEquals
        // checks all three.
        return reply.name + " " + error.getString("error") + " " + error.getBoolean("missing");
    }

    /** A documents app for the tests: the files on disk under DocumentsContract URIs, ids being paths. */
    public static final class Folders extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * A URI ending in "/children" lists the folder's files; any other URI gives one row for
         * the document itself.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File document = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : uri.getPath().endsWith("/children") ? document.listFiles() : new File[]{document}) {
                // Only the requested projection columns are copied, in the caller's order;
                // directories get the directory MIME type and everything else text/plain.
                Map<String, Object> row = Map.of("document_id", file.getPath(), "_display_name", file.getName(), "_size", file.length(),
                        "mime_type", file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain", "last_modified", file.lastModified());
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id is the file path, and the mode string such as "r" or "w" is turned
            // into open flags.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /** android:createDocument: the new document's URI; its file is made when it's written. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable("uri");
            String path = new File(DocumentsContract.getDocumentId(parent), extras.getString("_display_name")).getPath();
            Bundle out = new Bundle();
            // The new document URI is built under the parent's tree, so the tree grant also covers
            // it.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, path));
            return out;
        }

        /**
         * Type lookups, inserts, deletes and updates do nothing; the tests use only query,
         * openFile and call.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
