/*
 * Robolectric tests for several library parts. They cover event queries and deletes on the
 * SQLite-backed EventStore, the EventRuntime singleton's first scheduling, and DispatchHelper's
 * mapping of messenger task results to values or exceptions. They also cover component version
 * strings read from a Context, and system UI changes and display metrics sent to the Dart side.
 * ChannelHandler is built with a leading int and arguments that differ per operation. Event rows
 * are inserted straight into the tables, so each test sets exactly the data it queries.
 */
package unnamed;

import static app.obvatra.Dart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.os.Bundle;

import app.obvatra.Dart;
import app.obvatra.MainActivity;

import io.flutter.embedding.engine.dart.DartSide;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The query test gets three events back, matching the 3 passed to QueryLimits here.
     */
    final EventStore store = new EventStore(app, new QueryLimits(3));

    /**
     * Stores the priority as its ordinal and returns the row id from insert, which is used to
     * attach metadata and check results.
     */
    long event(String backend, Priority priority, String transport) {
        ContentValues row = new ContentValues();
        row.put("backend_name", backend);
        row.put("priority", priority.ordinal());
        row.put("transport_name", transport);
        row.put("payload_encoding", "proto");
        row.put("payload", new byte[]{1, 2});
        row.put("timestamp_ms", 10);
        row.put("uptime_ms", 5);
        return store.database().insert("events", null, row);
    }

    void metadata(long id, String name, String value) {
        ContentValues row = new ContentValues();
        row.put("event_id", id);
        row.put("name", name);
        row.put("value", value);
        store.database().insert("event_metadata", null, row);
    }

    @Test
    public void eventQueryFillsTheLimitFromOtherPrioritiesWithMetadata() {
        long first = event("cct", Priority.DEFAULT, "a");
        event("other", Priority.DEFAULT, "x");
        event("cct", Priority.HIGHEST, "h");
        long low = event("cct", Priority.VERY_LOW, "v");
        long second = event("cct", Priority.DEFAULT, "b");
        metadata(first, "net", "wifi");
        metadata(first, "sdk", "35");
        EventRequest request = EventRequest.builder().setName("cct").build();

        // Only the request's name is set; the query runs directly on the store's database.
        List<StoredEvent> found = (List<StoredEvent>) new ChannelHandler(0, store, request).apply(store.database());

        // With a limit of 3, the two DEFAULT "cct" events come first in insertion order. The third
        // slot goes to the VERY_LOW one, not the HIGHEST one, and the "other" backend is never
        // returned.
        assertEquals(Arrays.asList(first, second, low), Arrays.asList(found.get(0).id, found.get(1).id, found.get(2).id));
        // Each result carries a request with its own stored priority, not the one asked for.
        assertEquals(Priority.VERY_LOW, found.get(2).request.priority);
        EventRecord record = found.get(0).record;
        assertEquals("a", record.transportName);
        assertArrayEquals(new byte[]{1, 2}, record.encodedPayload.bytes);
        // The stored text "35" is read back as the int 35.
        assertEquals(35, record.getMetadataInt("sdk"));
        assertEquals("wifi", record.getMetadataString("net"));
        // An event with no metadata rows gets an empty map.
        assertTrue(found.get(1).record.autoMetadata.isEmpty());
    }

    @Test
    public void executeDeletesByIdAndCountsInvalidPayloads() {
        long gone = event("cct", Priority.DEFAULT, "a");
        long kept = event("cct", Priority.DEFAULT, "b");
        metadata(gone, "net", "wifi");
        TransportRuntime runtime = new TransportRuntime(store, store);

        // An empty id list deletes nothing.
        new ChannelHandler(6, runtime, Collections.emptyList()).execute();
        new ChannelHandler(6, runtime, Arrays.asList(gone)).execute();
        HashMap<String, Integer> invalid = new HashMap<>();
        invalid.put("camera", 2);
        new ChannelHandler(5, runtime, invalid).execute();
        // Running the same count twice gives 4 in the table, so counts add up rather than replace.
        new ChannelHandler(5, runtime, invalid).execute();

        assertEquals(kept, DatabaseUtils.longForQuery(store.database(), "SELECT group_concat(_id) FROM events", null));
        // Deleting an event also removes its metadata rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(store.database(), "event_metadata"));
        assertEquals(4, DatabaseUtils.longForQuery(store.database(),
                "SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'camera' AND reason = 'INVALID_PAYLOD'", null));
    }

    @Test
    public void runtimeSchedulesTheStoredRequestsOnce() throws Exception {
        // The static singleton is cleared so getInstance fails before initialize, as checked next.
        EventRuntime.instance = null;
        try {
            EventRuntime.getInstance();
            fail();
        } catch (IllegalStateException expected) {
        }
        event("cct", Priority.HIGHEST, "a");
        event("cct", Priority.HIGHEST, "b");
        EventRuntime.initialize(app);
        EventRuntime runtime = EventRuntime.getInstance();
        assertSame(runtime, EventRuntime.getInstance());
        // Scheduling happens off the test thread, so the test polls. The two HIGHEST events of one
        // backend lead to a single scheduled entry.
        waitFor(() -> !runtime.scheduler.scheduled.isEmpty());
        assertEquals(1, runtime.scheduler.scheduled.size());
        assertEquals(Priority.HIGHEST, runtime.scheduler.scheduled.get(0).priority);
        // Cleared again so later tests start without an instance.
        EventRuntime.instance = null;
    }

    /**
     * Builds a task that looks finished by setting its fields directly.
     */
    static MessengerTask finished(Object result, Exception failure) {
        MessengerTask task = new MessengerTask();
        task.complete = true;
        task.result = result;
        task.exception = failure;
        return task;
    }

    static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Returns "none" on success, or the exception's class and message, so each case fits in one
     * assertEquals.
     */
    static String error(MessengerTask task) {
        try {
            new DispatchHelper(22).getTaskResult(task);
            return "none";
        } catch (IOException | RuntimeException e) {
            return e.getClass().getSimpleName() + ":" + e.getMessage();
        }
    }

    @Test
    public void taskResultAnswersAndErrors() throws IOException {
        DispatchHelper helper = new DispatchHelper(22);
        assertEquals("token", helper.getTaskResult(finished(bundle("registration_id", "token"), null)));
        assertEquals("gone", helper.getTaskResult(finished(bundle("unregistered", "gone"), null)));
        // The int passed in changes the result even for a null task: 11 gives 403 and 12 gives -1.
        assertEquals(403, new DispatchHelper(11).getTaskResult(null));
        assertEquals(-1, new DispatchHelper(12).getTaskResult(null));
        // "RST" maps to INSTANCE_ID_RESET, other error strings pass through, and a missing bundle
        // or unknown key gives SERVICE_NOT_AVAILABLE.
        assertEquals("IOException:INSTANCE_ID_RESET", error(finished(bundle("error", "RST"), null)));
        assertEquals("IOException:TOO_MANY", error(finished(bundle("error", "TOO_MANY"), null)));
        assertEquals("IOException:SERVICE_NOT_AVAILABLE", error(finished(null, null)));
        assertEquals("IOException:SERVICE_NOT_AVAILABLE", error(finished(bundle("other", "x"), null)));
        assertEquals("IOException:lost", error(finished(null, new IOException("lost"))));
        // An IOException passes through as is, while other failures are wrapped in
        // TaskExecutionException.
        assertTrue(error(finished(null, new IllegalStateException("bad"))).startsWith("TaskExecutionException:"));
        assertEquals("IllegalStateException:Task is not yet complete", error(new MessengerTask()));
        MessengerTask canceled = finished(null, null);
        canceled.canceled = true;
        // A canceled task throws CancellationException even though it is marked complete.
        assertTrue(error(canceled).startsWith(CancellationException.class.getSimpleName()));
    }

    static String version(int kind, Context context) {
        // The created ComponentInfo takes its name from the handler and its version from the
        // DispatchHelper kind and the context.
        ComponentInfo info = (ComponentInfo) new ChannelHandler(1, "lib", new DispatchHelper(kind)).create(new ComponentContainer(context));
        assertEquals("lib", info.name);
        return info.version;
    }

    @Test
    public void libraryVersionValues() {
        Context sdks = new ContextWrapper(app) {
            @Override public ApplicationInfo getApplicationInfo() {
                ApplicationInfo info = new ApplicationInfo();
                info.targetSdkVersion = 33;
                info.minSdkVersion = 24;
                return info;
            }
        };
        Context noInfo = new ContextWrapper(app) {
            @Override public ApplicationInfo getApplicationInfo() {
                return null;
            }
        };
        // Kind 13 gives the target SDK and 14 the minimum SDK. A null ApplicationInfo gives an
        // empty string, as do 15 and 16 before a watch feature or installer is set.
        assertEquals("33", version(13, sdks));
        assertEquals("24", version(14, sdks));
        assertEquals("", version(13, noInfo));
        assertEquals("", version(15, app));
        assertEquals("", version(16, app));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "a store/2");
        assertEquals("watch", version(15, app));
        // The installer name has its space and slash replaced with underscores: "a store/2"
        // becomes "a_store_2".
        assertEquals("a_store_2", version(16, app));
    }

    @Test
    public void engineGetsSystemUiChangesAndDisplayMetrics() {
        MainActivity activity = Dart.start();
        DartSide bridge = new DartSide();
        PlatformHost host = new PlatformHost(bridge);
        // With a second argument of 0 the Dart side gets [true], and with 4 it gets [false].
        new DispatchTask(host, 0, 2).run();
        new DispatchTask(host, 4, 2).run();
        List<Object> changes = bridge.sentArguments("SystemChrome.systemUIChange");
        assertEquals(Arrays.asList(Arrays.asList(true), Arrays.asList(false)), changes);

        EngineHolder engine = new EngineHolder(activity.flutterEngine.renderer, bridge);
        AppHelpers.reportDisplayMetrics(app, engine);
        // Reporting from the application context sends no metrics; only the activity context does.
        assertNull(bridge.displayMetrics);
        AppHelpers.reportDisplayMetrics(activity, engine);
        Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        float density = activity.getResources().getDisplayMetrics().density;
        // The metrics are 0, then the maximum window's width and height, then the display density.
        assertArrayEquals(new float[]{0, bounds.width(), bounds.height(), density}, bridge.displayMetrics, 0);
    }
}
