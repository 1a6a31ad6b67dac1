/*
 * Keeps upload events in a SQLite database. execute wraps work in one transaction, queryEvents
 * reads the lowest-id events of one request, loadRequests lists the distinct requests that have
 * events, and recordError keeps a running drop count per source and reason. Requests are matched
 * by backend name, the ordinal of their priority, and extras held as Base64 text without line
 * wraps, so both readers use the same encoding. Foreign keys are switched on in onConfigure, which
 * lets deleting an event remove its metadata rows by cascade.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The events waiting for upload, in the SQLite database "events.db": each with the request it
 * belongs to (backend name, priority, extras) and its metadata rows, which go with it when it is
 * deleted. Dropped events are counted by source and reason.
 */
public final class EventStore extends SQLiteOpenHelper implements EventStorage {
    public final QueryLimits limits;

    public EventStore(Context context, QueryLimits limits) {
        super(context, "events.db", null, 1);
        this.limits = limits;
    }

    @Override
    public final void onConfigure(SQLiteDatabase database) {
        // This runs for each opened connection before onCreate; SQLite leaves foreign keys off by
        // default, and without this the ON DELETE CASCADE of event_metadata would not fire.
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // extras is the request's extras as Base64 text, NULL when there are none; priority is the
        // Priority ordinal.
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT,"
                + " transport_name TEXT NOT NULL, code INTEGER, payload_encoding TEXT NOT NULL, payload BLOB NOT NULL,"
                + " timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY,"
                + " event_id INTEGER NOT NULL REFERENCES events(_id) ON DELETE CASCADE, name TEXT NOT NULL, value TEXT NOT NULL)");
        // The composite primary key allows one counter row per source and reason, which
        // recordError depends on.
        database.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public final SQLiteDatabase database() {
        // getWritableDatabase opens or creates the file on the first call and reuses the open
        // database after that.
        return getWritableDatabase();
    }

    /** Runs work in one transaction: all of it is kept, or none when it throws. */
    public final void execute(Runnable work) {
        SQLiteDatabase database = database();
        database.beginTransaction();
        try {
            work.run();
            // If work throws, this line is skipped and endTransaction rolls everything back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** The oldest events of exactly this request, at most limit of them, without metadata. */
    public final ArrayList<StoredEvent> queryEvents(SQLiteDatabase database, EventRequest request, int limit) {
        // Priority is matched by its ordinal, the same number loadRequests turns back into a
        // constant.
        String priority = String.valueOf(request.priority.ordinal());
        // A column can't be matched with = NULL in SQL, so a request without extras uses IS NULL
        // and passes one argument fewer.
        String[] args = request.extras == null ? new String[]{request.name, priority}
                : new String[]{request.name, priority, Base64.encodeToString(request.extras, Base64.NO_WRAP)};
        // Ordered by _id and capped at limit: with limit 50 and 120 matching events, the 50 lowest
        // ids come back.
        Cursor cursor = database.query("events", new String[]{"_id", "transport_name", "code", "payload_encoding", "payload", "timestamp_ms", "uptime_ms"},
                "backend_name = ? AND priority = ? AND extras " + (request.extras == null ? "IS NULL" : "= ?"), args, null, null, "_id", String.valueOf(limit));
        ArrayList<StoredEvent> events = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                CallMonitor builder = new CallMonitor();
                builder.transportName = cursor.getString(1);
                // isNull is checked first so a missing code stays null instead of becoming a
                // number.
                builder.code = cursor.isNull(2) ? null : cursor.getInt(2);
                builder.payload = new EventPayload(new PayloadEncoding(cursor.getString(3)), cursor.getBlob(4));
                builder.eventMillis = cursor.getLong(5);
                builder.uptimeMillis = cursor.getLong(6);
                // Metadata rows are not read here; each event starts with an empty map.
                builder.metadata = new HashMap();
                // Each StoredEvent pairs the row id with the same request object that was passed
                // in.
                events.add(new StoredEvent(cursor.getLong(0), request, builder.build()));
            }
        } finally {
            // The cursor is closed even when a row fails to decode.
            cursor.close();
        }
        return events;
    }

    /** Each request that has events stored. */
    public final ArrayList<EventRequest> loadRequests() {
        // distinct is true, so each combination of backend name, priority and extras appears once,
        // however many events share it.
        Cursor cursor = database().query(true, "events", new String[]{"backend_name", "priority", "extras"}, null, null, null, null, null, null);
        ArrayList<EventRequest> requests = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Priority.values() indexed by the stored ordinal gives the constant back; an
                // ordinal outside the enum throws ArrayIndexOutOfBoundsException.
                requests.add(new EventRequest(cursor.getString(0), Priority.values()[cursor.getInt(1)],
                        cursor.isNull(2) ? null : Base64.decode(cursor.getString(2), Base64.NO_WRAP)));
            }
        } finally {
            cursor.close();
        }
        return requests;
    }

    /** Adds count to the events dropped from source for reason. */
    public final void recordError(long count, ErrorCode reason, String source) {
        SQLiteDatabase database = database();
        ContentValues row = new ContentValues();
        row.put("log_source", source);
        row.put("reason", reason.name());
        // A row with count 0 is inserted only if none exists for this source and reason, since
        // CONFLICT_IGNORE skips the insert on a key clash; the UPDATE then adds count either way,
        // so calls with 3 and then 4 leave 7.
        row.put("events_dropped_count", 0);
        database.insertWithOnConflict("log_event_dropped", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                new Object[]{count, source, reason.name()});
    }

    /** "(1,2,3)" for the ids 1, 2 and 3. */
    public static String joinIds(Iterable ids) {
        StringBuilder joined = new StringBuilder("(");
        Iterator iterator = ids.iterator();
        // An empty iterable gives "()".
        while (iterator.hasNext()) {
            joined.append(iterator.next());
            if (iterator.hasNext()) {
                joined.append(',');
            }
        }
        return joined.append(')').toString();
    }
}
