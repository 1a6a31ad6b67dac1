/*
 * Serves as one object that several callback interfaces share: the kind value, a target and a
 * payload set at construction decide what each interface method does, and each method casts those
 * two references to the types it expects. apply reads stored events for every priority up to a
 * shared limit and attaches their metadata rows. execute either deletes events or records errors.
 * create builds components, sometimes inside a trace section. release removes one argument from a
 * call under a lock. Most of the code is onMethodCall, which routes platform channel method names
 * to MainActivity state, system services, background threads and activity results, and answers
 * either at once or later through a stored callback.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.media.AudioManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

import app.obvatra.MainActivity;
import app.obvatra.files.NativeFiles;
import app.obvatra.media.ShareService;
import app.obvatra.mg.R;

import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements several interfaces so that one small object, holding a kind tag and two
 * untyped references, can be handed to different APIs. Each interface method assumes target and
 * payload were built for it, so an instance built for one method and used through another fails
 * its casts with ClassCastException.
 */
public final class ChannelHandler implements ComponentFactory, TaskCompleteListener, CallHandler, ComponentService, DatabaseFunction, ComponentProvider {
   /**
    * Selects the branch in execute and in create. Values that neither switch names fall to that
    * switch's default branch.
    */
   public final int kind;
   /**
    * First captured reference. Depending on the method it is the EventStore, the TransportRuntime,
    * MainActivity, the messaging service, a String key or a component name.
    */
   public final Object target;
   /**
    * Second captured reference, paired with target. In onMethodCall it is passed unchanged to each
    * PhotoBatchTask and is not read otherwise.
    */
   public final Object payload;

   /**
    * Builds the instance used by release: payload is the call whose argument map is edited, and
    * target is the key removed from it.
    */
   public ChannelHandler(ChannelCall call, String value) {
      this.kind = 4;
      this.payload = call;
      this.target = value;
   }

   /**
    * Takes an open SQLiteDatabase and returns an ArrayList of StoredEvent. It first adds events
    * matching the request's own priority. It then adds events with the same name and extras for
    * each other priority, in enum order, until the shared limit is used up. Finally it rebuilds
    * every event that has metadata rows.
    */
   @Override
   public final Object apply(Object database) {
      EventStore eventStore = (EventStore) this.target;
      EventRequest request = (EventRequest) this.payload;
      SQLiteDatabase db = (SQLiteDatabase) database;
      QueryLimits limits = eventStore.limits;
      ArrayList<StoredEvent> result = eventStore.queryEvents(db, request, limits.limit);

      for (Priority priority : Priority.values()) {
         if (priority != request.priority) {
            // Budget left for the next priority. For example, a limit of 100 with 70 events
            // already found leaves 30, and once it reaches 0 the remaining priorities are not
            // queried.
            int limit = limits.limit - result.size();
            if (limit <= 0) {
               break;
            }

            RequestBuilder builder = EventRequest.builder();
            builder.setName(request.name);
            if (priority == null) {
               DispatchHelper.throwNullPointer("Null priority");
               return null;
            }

            builder.priority = priority;
            builder.extras = request.extras;
            result.addAll(eventStore.queryEvents(db, builder.build(), limit));
         }
      }

      // Groups metadata rows by event id, so each event is rebuilt once with all of its entries.
      HashMap<Long, Set<EventMetadata>> metadataByEventId = new HashMap<>();
      // Builds a single IN clause from the collected ids so one query fetches the metadata for
      // every event. For example, ids 3, 7 and 9 give event_id IN (3,7,9).
      StringBuilder selection = new StringBuilder("event_id IN (");

      for (int i = 0; i < result.size(); i++) {
         selection.append(result.get(i).id);
         if (i < result.size() - 1) {
            selection.append(',');
         }
      }

      selection.append(')');
      // The columns are requested as event_id, name and value, and the loop below reads them by
      // positions 0, 1 and 2, so this order must stay in step with those indexes.
      Cursor cursor = db.query("event_metadata", new String[]{"event_id", "name", "value"}, selection.toString(), null, null, null, null);

      try {
         while (cursor.moveToNext()) {
            long eventId = cursor.getLong(0);
            Set<EventMetadata> eventMetadata = metadataByEventId.get(eventId);
            if (eventMetadata == null) {
               eventMetadata = new HashSet<>();
               metadataByEventId.put(eventId, eventMetadata);
            }

            eventMetadata.add(new EventMetadata(cursor.getString(1), cursor.getString(2)));
         }
      } finally {
         // Closed in finally so the cursor is released even if building a metadata entry throws.
         cursor.close();
      }

      // A ListIterator lets each entry be replaced in place with set, so the order of the query
      // results is kept.
      ListIterator<StoredEvent> iterator = result.listIterator();

      while (iterator.hasNext()) {
         StoredEvent event = iterator.next();
         // Events with no metadata rows are left exactly as queried.
         if (metadataByEventId.containsKey(event.id)) {
            CallMonitor builder = event.record.toBuilder();

            for (EventMetadata metadata : metadataByEventId.get(event.id)) {
               builder.addMetadata(metadata.key, metadata.value);
            }

            // The rebuilt event keeps its id and request and gains only the metadata entries added
            // to the record builder.
            iterator.set(new StoredEvent(event.id, event.request, builder.build()));
         }
      }

      return result;
   }

   /**
    * Runs work that needs no input, chosen by kind. Both branches return null.
    */
   @Override
   public final Object execute() {
      switch (this.kind) {
         // payload holds the ids of events to remove from the runtime's event store.
         case 6: {
            Iterable ids = (Iterable)this.payload;
            EventStore eventStore = ((TransportRuntime)this.target).eventStore;
            eventStore.getClass();
            // An empty iterable skips the statement, so no DELETE is compiled with an empty id
            // list.
            if (ids.iterator().hasNext()) {
               // The id text from EventStore.joinIds is appended directly after "in", and the
               // whole deletion runs as one statement.
               String deleteStatement = "DELETE FROM events WHERE _id in ".concat(EventStore.joinIds(ids));
               eventStore.database().compileStatement(deleteStatement).execute();
            }

            return null;
         }
         default:
            // For any other kind, payload is a map from a string key to an integer. One error is
            // recorded per entry with code INVALID_PAYLOD, passing the integer first and the key
            // last.
            for (Map.Entry<String, Integer> entry : ((HashMap<String, Integer>)this.payload).entrySet()) {
               ((TransportRuntime)this.target).failures.recordError(entry.getValue().intValue(), ErrorCode.INVALID_PAYLOD, entry.getKey());
            }

            return null;
      }
   }

   /**
    * When the task completes, the captured Intent is handed back to the messaging service's
    * finishTask. The task's own outcome is not examined.
    */
   @Override
   public final void onResult(MessengerTask task) {
      ((FirebaseMessagingService)this.target).finishTask((Intent)this.payload);
   }

   // Handles platform channel calls for MainActivity.
   @Override
   public final void onMethodCall(ChannelCall methodCall, Callback result) throws PackageManager.NameNotFoundException, CameraAccessException, IOException, JSONException {
      // This empty list answers a file pick that a newer pick replaces. It also stands in when
      // publishDownloads gets no paths.
      EmptyLists emptyList = EmptyLists.EMPTY;
      MainActivity mainActivity = (MainActivity)this.target;
      RequestBuilder photoBatchLock = (RequestBuilder)this.payload;

      String method = (String)methodCall.method;

      Callback previousCallback;
      // The switch is on the String hash of the method name. Each case then confirms the name with
      // equals, because different names can share a hash. A mismatch breaks out to notImplemented
      // at the end.
      switch (method.hashCode()) {
         case -2129354318:
            if (!method.equals("startRing")) {
               break;
            }

            ((RingtonePlayer)mainActivity.ringtonePlayer.get()).start();
            result.success(null);
            return;
         case -1966838286: {
            if (!method.equals("cancelNotice")) {
               break;
            }

            String transfer = (String)methodCall.argument("transfer");
            // getClass() serves as a null check here and in the other cases. A missing argument
            // throws NullPointerException before any platform call is made.
            transfer.getClass();
            mainActivity.getClass();
            NotificationManager nm = mainActivity.getSystemService(NotificationManager.class);
            // The hash of the transfer string is the notification id that noticeTransfer posts
            // under, so this cancels that transfer's notification.
            nm.cancel(transfer.hashCode());
            result.success(null);
            return;
         }
         case -1811378728: {
            if (!method.equals("shareFiles")) {
               break;
            }

            // on falls back to TRUE when the argument is absent. Most switches below read their
            // flags the same way.
            boolean on = StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE);
            // The shared folder is refreshed from the stored files folder before sharing is
            // toggled, so the file system sees the current choice even when sharing is being
            // turned off.
            DocumentFileSystem.getInstance(mainActivity).sharedFolderUri = mainActivity.getFolderUri("files");

            // Sharing is enabled only when it is requested and a files folder has been chosen.
            // Without a folder it is switched off whatever on says.
            NativeFiles.INSTANCE.sharing(on && mainActivity.getFolderUri("files") != null);
            result.success(null);
            return;
         }
         case -1775507384: {
            if (!method.equals("keepAlive")) {
               break;
            }

            // When on is set, the keep-alive needs a text, and a missing text falls back to a
            // localised default string.
            boolean on = StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE);
            if (on) {
               String text = (String)methodCall.argument("text");
               if (text == null) {
                  mainActivity.getClass();

                  // A language stored under app.language overrides the system locale for this
                  // string. With none stored, the activity's own resources are used. startShare
                  // and noticeTransfer repeat the same lookup.
                  SharedPreferences sp = mainActivity.getSharedPreferences("obvatra", Context.MODE_PRIVATE);
                  String lang = sp.getString("app.language", null);
                  Resources resources;
                  if (lang == null) {
                     resources = mainActivity.getResources();
                  } else {
                     // The configuration is copied so the activity's own configuration stays
                     // unchanged. A separate context built from the copy supplies resources in the
                     // chosen locale.
                     Configuration config = new Configuration(mainActivity.getResources().getConfiguration());
                     config.setLocale(Locale.forLanguageTag(lang));
                     resources = mainActivity.createConfigurationContext(config).getResources();
                  }

                  text = resources.getString(R.string.keep_alive_default, new Object[0]);
                  text.getClass();
               }

               // awake also falls back to TRUE, and startKeepAlive receives it together with the
               // text.
               boolean awake = StringDefaults.boolOrDefault(methodCall.argument("awake"), Boolean.TRUE);
               AppHelpers.startKeepAlive(mainActivity, text, awake);
            } else {
               AppHelpers.stopKeepAlive(mainActivity);
            }

            result.success(null);
            return;
         }
         case -1754465122: {
            if (!method.equals("scannerTorch")) {
               break;
            }

            // A torch request while no scanner is running is accepted and only answered with null.
            QrCameraScanner scanner = mainActivity.qrScanner;
            if (scanner != null) {
               scanner.flashOn = StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE);
               // The flag is set first, and the change is then posted to the scanner's handler so
               // the camera work runs on that handler's thread rather than on the channel thread.
               scanner.scannerHandler.post(new BackgroundWorker(7, scanner));
            }

            result.success(null);
            return;
         }
         case -1584592739: {
            if (!method.equals("startShare")) {
               break;
            }

            // session and kind are required. peer falls back to a localised name, and a missing
            // peerId becomes an empty string before startShare is called.
            String session = (String)methodCall.argument("session");
            session.getClass();
            String shareKind = (String)methodCall.argument("kind");
            shareKind.getClass();
            String peer = (String)methodCall.argument("peer");
            if (peer == null) {
               mainActivity.getClass();

               SharedPreferences sp = mainActivity.getSharedPreferences("obvatra", Context.MODE_PRIVATE);
               String lang = sp.getString("app.language", null);
               Resources resources;
               if (lang == null) {
                  resources = mainActivity.getResources();
               } else {
                  Configuration config = new Configuration(mainActivity.getResources().getConfiguration());
                  config.setLocale(Locale.forLanguageTag(lang));
                  resources = mainActivity.createConfigurationContext(config).getResources();
               }

               peer = resources.getString(R.string.your_computer, new Object[0]);
               peer.getClass();
            }

            String peerId = (String)methodCall.argument("peerId");
            BitmapStorage.startShare(mainActivity, session, shareKind, peer, peerId == null ? "" : peerId);
            result.success(null);
            return;
         }
         case -1460193578: {
            if (!method.equals("pickFiles")) {
               break;
            }

            // Only one file pick waits at a time. An earlier waiting caller is answered with the
            // empty list before the new result is stored for the activity result that arrives with
            // request code 44.
            previousCallback = mainActivity.pendingFilesRequest;
            if (previousCallback != null) {
               previousCallback.success(emptyList);
            }

            mainActivity.pendingFilesRequest = result;
            // OPEN_DOCUMENT with the OPENABLE category, any MIME type and ALLOW_MULTIPLE lets the
            // user choose several openable documents at once.
            Intent pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
            pickIntent.addCategory("android.intent.category.OPENABLE");
            pickIntent.setType("*/*");
            pickIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            pickIntent.getClass();
            mainActivity.startActivityForResult(pickIntent, 44);
            return;
         }
         case -1328918025: {
            if (!method.equals("firstPermissionsVisit")) {
               break;
            }

            // The flag is written on the first call, so this answers true once and false on every
            // later call until the permissions preferences are cleared.
            SharedPreferences permissionPrefs = mainActivity.getSharedPreferences("permissions", Context.MODE_PRIVATE);
            boolean shown = permissionPrefs.getBoolean("sheet_shown", false);
            boolean firstVisit = !shown;
            if (firstVisit) {
               permissionPrefs.edit().putBoolean("sheet_shown", true).apply();
            }

            result.success(firstVisit);
            return;
         }
         case -1272905082: {
            if (!method.equals("pictureJpeg")) {
               break;
            }

            String path = (String)methodCall.argument("path");
            path.getClass();

            // The JPEG work runs on a new thread, and the result callback is handed to that task.
            // This method returns without replying itself.
            JpegTask jpegTask = new JpegTask(path, mainActivity, result, 3);
            new Thread(jpegTask).start();
            return;
         }
         case -1268966290: {
            if (!method.equals("folder")) {
               break;
            }

            String folderKind = (String)methodCall.argument("kind");
            folderKind.getClass();
            // Answers with whatever getFolderName returns for the given kind.
            result.success(mainActivity.getFolderName(folderKind));
            return;
         }
         case -1263203643: {
            if (!method.equals("openUrl")) {
               break;
            }

            String url = (String)methodCall.argument("url");
            url.getClass();
            result.success(mainActivity.openUrl(url));
            return;
         }
         case -1097461934:
            if (!method.equals("locate")) {
               break;
            }

            // The result is handed to the location callback instead of being answered here. The
            // reply depends on the lookup finishing.
            AppHelpers.fetchLastLocation(mainActivity, new LocationResultCallback(1, result));
            return;
         case -778929409: {
            if (!method.equals("pushToken")) {
               break;
            }

            // The token fetch goes through BackgroundTasks, with the result handed to the task so
            // the reply can come later.
            BackgroundTasks.run(new TokenFetchTask(1, mainActivity, result));
            return;
         }
         case -730119371:
            if (!method.equals("pictures")) {
               break;
            }

            result.success(BitmapStorage.pictures(mainActivity));
            return;
         case -700286361: {
            if (!method.equals("webcamSet")) {
               break;
            }

            String session = (String)methodCall.argument("session");
            session.getClass();
            // Controls reach only a live camera session. For an unknown session the controls are
            // not read and the answer is null.
            CameraController camera = ShareService.webRtcSessions.get(session);
            if (camera != null) {
               String controls = (String)methodCall.argument("controls");
               controls.getClass();

               // The JSON is parsed on this thread, so malformed controls throw JSONException out
               // of onMethodCall and nothing is posted to the camera handler.
               JSONObject json = new JSONObject(controls);
               camera.handler.post(new TaskRunnable(0, camera, json));
            }

            result.success(null);
            return;
         }
         case -644956895:
            if (!method.equals("takeLink")) {
               break;
            }

            // The pending link is answered and then cleared, so each link is delivered once and a
            // second call gets null until a new one is stored.
            result.success(mainActivity.pendingLink);
            mainActivity.pendingLink = null;
            return;
         case -534923224: {
            if (!method.equals("photoBatch")) {
               break;
            }

            // Without a chosen photos folder the call answers null at once and no thread is
            // started.
            Uri photoFolderUri = mainActivity.getFolderUri("photos");
            if (photoFolderUri == null) {
               result.success(null);
               return;
            }

            // since falls back to 0 when it is absent. Any numeric type the channel delivers is
            // accepted through longValue.
            Number since = (Number)methodCall.argument("since");
            if (since == null) {
               since = 0;
            }

            PhotoBatchTask photoBatchTask = new PhotoBatchTask(photoBatchLock, mainActivity, photoFolderUri, since.longValue(), result);
            new Thread(photoBatchTask).start();
            return;
         }
         case -505062682: {
            if (!method.equals("openFile")) {
               break;
            }

            String path = (String)methodCall.argument("path");
            path.getClass();
            result.success(mainActivity.openFile(path));
            return;
         }
         case -463714469: {
            if (!method.equals("shareProtections")) {
               break;
            }

            mainActivity.getClass();
            // Only reported from API 35 on; "unknown" when the setting cannot be read.
            String protections;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
               protections = null;
            } else {
               protections = "unknown";
               try {
                  // A setting value of 0 reads as "on" and any other value as "off". A missing
                  // setting uses the default 0, and any exception leaves "unknown".
                  protections = Settings.Global.getInt(
                           mainActivity.getContentResolver(), "disable_screen_share_protections_for_apps_and_notifications", 0
                        )
                        == 0
                     ? "on"
                     : "off";
               } catch (Exception ignored) {
               }
            }

            result.success(protections);
            return;
         }
         case -446296932: {
            if (!method.equals("publishDownloads")) {
               break;
            }

            // A missing paths list becomes the empty list. The copying runs on its own thread,
            // with the Received folder under the app's external files directory passed in.
            List paths = (List)methodCall.argument("paths");
            if (paths == null) {
               paths = emptyList;
            }

            File ourDownloads = new File(mainActivity.getExternalFilesDir(null), "Received");
            MediaSaveTask mediaTask = new MediaSaveTask(mainActivity, ourDownloads, paths, result, 0);
            new Thread(mediaTask).start();
            return;
         }
         case -417399155: {
            if (!method.equals("screenSize")) {
               break;
            }

            ValuePair sizePair;
            // API 30 and newer read the maximum window bounds. Older versions read the real
            // display metrics. Both give pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               Rect bounds = mainActivity.getWindowManager().getMaximumWindowMetrics().getBounds();
               sizePair = new ValuePair(bounds.width(), bounds.height());
            } else {
               mainActivity.getClass();

               DisplayMetrics metrics = new DisplayMetrics();
               mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
               sizePair = new ValuePair(metrics.widthPixels, metrics.heightPixels);
            }

            int width = ((Number)sizePair.first).intValue();
            int height = ((Number)sizePair.second).intValue();
            // The keys are assigned by size, not by orientation. A 1080 by 2400 portrait screen
            // and a 2400 by 1080 landscape screen both give width 2400 and height 1080.
            ValuePair maxDim = new ValuePair("width", Math.max(width, height));
            ValuePair minDim = new ValuePair("height", Math.min(width, height));
            result.success(MapFactory.mapOf(maxDim, minDim));
            return;
         }
         case -331239923:
            if (!method.equals("battery")) {
               break;
            }

            result.success(mainActivity.getBatteryStatus(null));
            return;
         case -150900699: {
            if (!method.equals("usbPort")) {
               break;
            }

            UsbServer usbServer = UsbServer.instance;
            // A running USB server reports its bound local port. Otherwise the answer is whatever
            // connectUsbAccessory returns.
            Object port = usbServer != null ? Integer.valueOf(usbServer.serverSocket.getLocalPort()) : mainActivity.connectUsbAccessory(null);
            result.success(port);
            return;
         }
         case -126302650: {
            if (!method.equals("watchCalls")) {
               break;
            }

            // Any existing monitor is stopped and dropped first, so calling again, with on or off,
            // does not leave the earlier monitor running.
            CallMonitor monitor = mainActivity.callMonitor;
            if (monitor != null) {
               monitor.stop();
            }

            mainActivity.callMonitor = null;
            if (StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE)) {
               Context appContext = mainActivity.getApplicationContext();
               appContext.getClass();

               ActivityCallback modeCallback = new ActivityCallback(mainActivity, 0);
               CallMonitor callMonitor = new CallMonitor();
               callMonitor.listener = modeCallback;
               Object audioService = appContext.getSystemService("audio");
               audioService.getClass();
               AudioManager audioManager = (AudioManager)audioService;
               callMonitor.audioManager = audioManager;
               callMonitor.handler = new Handler(Looper.getMainLooper());
               // The initial state comes from the current audio mode: ringtone mode maps to
               // ringing, and any mode other than the two call modes maps to idle.
               int mode = audioManager.getMode();
               // Both a phone call and a VoIP or video call count as "active".
               callMonitor.state = mode != AudioManager.MODE_RINGTONE ? mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_IN_COMMUNICATION ? "idle" : "active" : "ringing";
               callMonitor.poller = new MonitorRunnable(0, callMonitor);
               // API 31 and newer register an audio mode listener on the main executor and keep it
               // on the monitor. Older versions instead post the poller to the main-thread
               // handler.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  ModeChangeListener modeListener = new ModeChangeListener(callMonitor);
                  ((AudioManager)callMonitor.audioManager).addOnModeChangedListener(appContext.getMainExecutor(), modeListener);
                  callMonitor.modeListener = modeListener;
               } else {
                  ((Handler)callMonitor.handler).post((MonitorRunnable)callMonitor.poller);
               }

               mainActivity.callMonitor = callMonitor;
            }

            result.success(null);
            return;
         }
         case 106438894: {
            if (!method.equals("paths")) {
               break;
            }

            // support is the internal files directory. external is null when getExternalFilesDir
            // returns null, as it does when shared storage is unavailable.
            ValuePair internalPath = new ValuePair("support", mainActivity.getFilesDir().getPath());
            File externalDir = mainActivity.getExternalFilesDir(null);

            String externalPath = null;
            if (externalDir != null) {
               externalPath = externalDir.getPath();
            }

            ValuePair extPair = new ValuePair("external", externalPath);
            result.success(MapFactory.mapOf(internalPath, extPair));
            return;
         }
         case 106930864: {
            if (!method.equals("prefs")) {
               break;
            }

            // Only keys that start with "app." are returned, with that prefix removed, so
            // app.language comes back as language. Other keys in the same preferences are not
            // exposed.
            Map<String, ?> allPrefs = mainActivity.getPrefs().getAll();
            allPrefs.getClass();

            LinkedHashMap<Object, Object> appPrefs = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
               String key = entry.getKey();
               key.getClass();
               if (key.startsWith("app.")) {
                  appPrefs.put(entry.getKey(), entry.getValue());
               }
            }

            // The map is sized from the filtered count, and LinkedHashMap keeps the iteration
            // order of the filtered map.
            LinkedHashMap<Object, Object> out = new LinkedHashMap<>(MapFactory.mapCapacity(appPrefs.size()));

            for (Map.Entry<Object, Object> entry : appPrefs.entrySet()) {
               Object key = entry.getKey();
               key.getClass();
               out.put(StringUtils.removePrefix((String)key, "app."), entry.getValue());
            }

            result.success(out);
            return;
         }
         case 231246898: {
            if (!method.equals("clipboardFile")) {
               break;
            }

            String path = (String)methodCall.argument("path");
            path.getClass();
            mainActivity.getClass();

            Object outcome;
            try {
               // Canonical paths resolve symbolic links and ".." segments, so the prefix check
               // below compares real locations.
               File receivedDir = new File(
                  mainActivity.getExternalFilesDir(null), "Received"
               ).getCanonicalFile();
               File file = new File(path).getCanonicalFile();
               String sourcePath = file.getPath();
               sourcePath.getClass();
               // The separator is appended so that a sibling directory whose name merely starts
               // with Received is not taken for a path inside Received.
               boolean inReceived = sourcePath.startsWith(receivedDir.getPath() + File.separator);
               if (!inReceived) {
                  // Files outside the received folder are copied in so they can be shared.
                  File clipboardDir = new File(receivedDir, "Clipboard");
                  clipboardDir.mkdirs();
                  String fileName = file.getName();
                  // The copy keeps the source file's name inside the Clipboard folder, so the
                  // shared URI ends in the same name.
                  File copied = new File(clipboardDir, fileName);
                  FileCopier.copy(file, copied);
                  file = copied;
               }

               String filePath = file.getPath();
               filePath.getClass();

               // The path below Received becomes the URI path under an authority made of the
               // package name plus ".files". For example, Received/Clipboard/a.png gives the path
               // Clipboard/a.png.
               String relativePath = StringUtils.removePrefix(filePath, receivedDir.getPath() + File.separator);
               Uri.Builder builder = new Uri.Builder().scheme("content");
               String authority = mainActivity.getPackageName() + ".files";
               Uri itemUri = builder.authority(authority).path(relativePath).build();

               Object clipboardService = mainActivity.getSystemService("clipboard");
               clipboardService.getClass();
               ClipboardManager clipboard = (ClipboardManager)clipboardService;
               clipboard.setPrimaryClip(ClipData.newUri(mainActivity.getContentResolver(), file.getName(), itemUri));
               outcome = Boolean.TRUE;
            } catch (Throwable err) {
               outcome = new Failure(err);
            }

            // Any Throwable inside the try is reported as false rather than as a channel error,
            // and success is reported as true.
            result.success(outcome instanceof Failure ? Boolean.FALSE : outcome);
            return;
         }
         case 386990688: {
            if (!method.equals("stopDisplay")) {
               break;
            }

            String sessionId = (String)methodCall.argument("session");
            sessionId.getClass();

            // The session is removed from the map before it is stopped, so stopping an unknown
            // session only answers null.
            DisplaySession displaySession = (DisplaySession)mainActivity.displaySessions.remove(sessionId);
            if (displaySession != null) {
               displaySession.stop();
            }

            result.success(null);
            return;
         }
         case 419501901: {
            if (!method.equals("webcamPreview")) {
               break;
            }

            String session = (String)methodCall.argument("session");
            session.getClass();
            boolean on = StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE);
            // Answers with the value updateTextureForKey returns for the session and the on flag.
            result.success(mainActivity.updateTextureForKey(session, on));
            return;
         }
         case 532060688: {
            if (!method.equals("keepScreenOn")) {
               break;
            }

            String sessionKey = (String)methodCall.argument("session");
            sessionKey.getClass();
            boolean on = StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE);
            // The screen stays on while presentation mode is on or any session still asks for it.
            // The same rule is evaluated for "presentation".
            if (on) {
               mainActivity.keepScreenOnSessions.add(sessionKey);
            } else {
               mainActivity.keepScreenOnSessions.remove(sessionKey);
            }

            // The window flag is recomputed from both inputs after every change rather than
            // toggled, so the order of calls from different sessions does not matter.
            if (mainActivity.volumeKeysIntercepted || !mainActivity.keepScreenOnSessions.isEmpty()) {
               mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
               mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            result.success(null);
            return;
         }
         case 617750490: {
            if (!method.equals("removePicture")) {
               break;
            }

            String device = (String)methodCall.argument("device");
            device.getClass();
            mainActivity.getClass();

            File picDir = new File(mainActivity.getFilesDir(), "pictures");
            picDir.mkdirs();

            // Only the letters and digits of the device id form the file name. For example,
            // ab:12-cd becomes ab12cd.jpg, which keeps the name inside the pictures directory.
            StringBuilder safeName = new StringBuilder();
            for (int i = 0, len = device.length(); i < len; i++) {
               char ch = device.charAt(i);
               if (Character.isLetterOrDigit(ch)) {
                  safeName.append(ch);
               }
            }

            String fileName = safeName.toString() + ".jpg";

            // The boolean that delete returns is ignored, so removing a picture that does not
            // exist still answers null.
            new File(picDir, fileName).delete();
            result.success(null);
            return;
         }
         case 626188188: {
            if (!method.equals("stopScanner")) {
               break;
            }

            // The scanner is both closed and cleared, so later torch and stop calls find no
            // scanner.
            QrCameraScanner scanner = mainActivity.qrScanner;
            if (scanner != null) {
               scanner.close();
            }

            mainActivity.qrScanner = null;
            result.success(null);
            return;
         }
         case 696975130:
            if (!method.equals("presentation")) {
               break;
            }

            // The new value is stored before the keep-screen-on rule is evaluated, so the rule
            // sees it.
            mainActivity.volumeKeysIntercepted = StringDefaults.boolOrDefault(methodCall.argument("on"), Boolean.TRUE);
            if (mainActivity.volumeKeysIntercepted || !mainActivity.keepScreenOnSessions.isEmpty()) {
               mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
               mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            result.success(null);
            return;
         case 746581438: {
            if (!method.equals("requestPermission")) {
               break;
            }

            // Recognised names map to platform permissions, each with its own request code, and
            // requestPermission supplies the reply. Unknown or missing names fall through to
            // notImplemented.
            String permName = (String)methodCall.argument("name");
            if (permName != null) {
               switch (permName) {
                  case "camera":
                     mainActivity.requestPermission(42, result, "android.permission.CAMERA");
                     return;
                  case "notifications":
                     // Before API 33 posting notifications needs no runtime permission, so the
                     // call answers true at once.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        mainActivity.requestPermission(43, result, "android.permission.POST_NOTIFICATIONS");
                     } else {
                        result.success(Boolean.TRUE);
                     }

                     return;
                  case "microphone":
                     mainActivity.requestPermission(48, result, "android.permission.RECORD_AUDIO");
                     return;
                  case "location":
                     mainActivity.requestPermission(49, result, "android.permission.ACCESS_FINE_LOCATION");
                     return;
               }
            }

            result.notImplemented();
            return;
         }
         case 767111033: {
            if (!method.equals("switchCamera")) {
               break;
            }

            String session = (String)methodCall.argument("session");
            session.getClass();
            mainActivity.getClass();
            // The session change is sent as a service intent with the session extra, and this call
            // answers without waiting for the service.
            mainActivity.startService(
               new Intent(mainActivity, ShareService.class).setAction("app.obvatra.SWITCH_CAMERA").putExtra("session", session)
            );

            result.success(null);
            return;
         }
         case 780988929: {
            if (!method.equals("deviceName")) {
               break;
            }

            // A device_name setting that is null or blank falls back to Build.MODEL.
            String deviceName = Settings.Global.getString(mainActivity.getContentResolver(), "device_name");

            String name;
            if (deviceName != null) {
               name = deviceName;
               if (StringUtils.isBlank(deviceName)) {
                  String model = Build.MODEL;
                  model.getClass();
                  name = model;
               }
            } else {
               String model = Build.MODEL;
               model.getClass();
               name = model;
            }

            result.success(name);
            return;
         }
         case 927677076:
            if (!method.equals("requestCamera")) {
               break;
            }

            // Same request as requestPermission with the name camera, including request code 42.
            mainActivity.requestPermission(42, result, "android.permission.CAMERA");
            return;
         case 1133704324: {
            if (!method.equals("permissions")) {
               break;
            }

            // Before API 33, notifications are always reported as granted.
            Boolean noticeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                  || mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;

            // Only notifications and camera are reported, as a map of two booleans.
            ValuePair noticePair = new ValuePair("notifications", noticeGranted);
            Boolean camGranted = mainActivity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;

            result.success(MapFactory.mapOf(noticePair, new ValuePair("camera", camGranted)));
            return;
         }
         case 1138141931: {
            if (!method.equals("requestScreenCapture")) {
               break;
            }

            String sessionKey = (String)methodCall.argument("session");
            sessionKey.getClass();
            // On API 33 and newer, a missing notification permission is requested alongside the
            // capture unless a request with code 43 is already pending. The permission name is
            // also marked true in the permissions preferences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                  && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                  && !mainActivity.pendingPermissions.containsKey(43)) {
               mainActivity.getSharedPreferences("permissions", Context.MODE_PRIVATE).edit().putBoolean("android.permission.POST_NOTIFICATIONS", true).apply();
               mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
            }

            // A capture request that is still waiting is answered false before the new session
            // takes its place.
            ValuePair oldReq = mainActivity.pendingShareRequest;
            if (oldReq != null) {
               previousCallback = (Callback)oldReq.second;
               if (previousCallback != null) {
                  previousCallback.success(Boolean.FALSE);
               }
            }

            mainActivity.pendingShareRequest = new ValuePair(sessionKey, result);
            Object projectionService = mainActivity.getSystemService("media_projection");
            projectionService.getClass();
            MediaProjectionManager projectionManager = (MediaProjectionManager)projectionService;
            Intent captureIntent;
            // API 34 and newer pass a default-display config to the capture intent. Older versions
            // use the plain intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
               captureIntent = projectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
            } else {
               captureIntent = projectionManager.createScreenCaptureIntent();
            }

            captureIntent.getClass();
            // The reply waits for the activity result with request code 41, which is matched
            // through pendingShareRequest.
            mainActivity.startActivityForResult(captureIntent, 41);
            return;
         }
         case 1308777187: {
            if (!method.equals("noticeTransfer")) {
               break;
            }

            // transfer and title are required, and body falls back to an empty string.
            String transferId = (String)methodCall.argument("transfer");
            transferId.getClass();
            String title = (String)methodCall.argument("title");
            title.getClass();
            String body = (String)methodCall.argument("body");
            if (body == null) {
               body = "";
            }

            mainActivity.getClass();
            NotificationManager nm = mainActivity.getSystemService(NotificationManager.class);
            // Notification channels exist only from API 26 on. The channel is created on every
            // call with a localised name, and the platform accepts recreating an existing channel,
            // updating its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               String name;
               NotificationChannels.prepare();

               SharedPreferences sp = mainActivity.getSharedPreferences("obvatra", Context.MODE_PRIVATE);
               String lang = sp.getString("app.language", null);
               Resources resources;
               if (lang == null) {
                  resources = mainActivity.getResources();
               } else {
                  Configuration config = new Configuration(mainActivity.getResources().getConfiguration());
                  config.setLocale(Locale.forLanguageTag(lang));
                  resources = mainActivity.createConfigurationContext(config).getResources();
               }

               name = resources.getString(R.string.channel_incoming_files, new Object[0]);
               name.getClass();

               nm.createNotificationChannel(NotificationChannels.channel(name));
            }

            // The hash of the transfer id is both the PendingIntent request code and the
            // notification id, so each transfer posts its own notification and cancelNotice can
            // remove it.
            int requestCode = transferId.hashCode();
            Intent contentIntent = new Intent(mainActivity, MainActivity.class);
            // FLAG_IMMUTABLE gives the intent the explicit mutability flag that the platform
            // requires for PendingIntents on newer targets.
            PendingIntent pending = PendingIntent.getActivity(mainActivity, requestCode, contentIntent, PendingIntent.FLAG_IMMUTABLE);
            // Tapping the notification opens MainActivity and cancels it. The accept and decline
            // actions pass the transfer id with true or false to MimeTypes.buildActionIntent.
            Notification notification = NotificationChannels.configure(
               ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? NotificationChannels.builder(mainActivity) : new Notification.Builder(mainActivity))
                  .setSmallIcon(R.drawable.ic_stat_obvatra)
                  .setContentTitle(title)
                  .setContentText(body)
                  .setContentIntent(pending)
                  .setAutoCancel(true)
            ).addAction(
               new Notification.Action.Builder(
                     null,
                     BitmapStorage.getString(mainActivity, R.string.accept),
                     MimeTypes.buildActionIntent(mainActivity, transferId, true)
                  )
                  .build()
            ).addAction(
               new Notification.Action.Builder(
                     null,
                     BitmapStorage.getString(mainActivity, R.string.decline),
                     MimeTypes.buildActionIntent(mainActivity, transferId, false)
                  )
                  .build()
            ).build();
            notification.getClass();

            // Any error while posting is swallowed, so the call still answers null.
            try {
               nm.notify(transferId.hashCode(), notification);
            } catch (Throwable ignored) {
            }

            result.success(null);
            return;
         }
         case 1320796020: {
            if (!method.equals("developerOptions")) {
               break;
            }

            // With developer options enabled the developer settings screen opens. Otherwise the
            // device info screen opens.
            String action = Settings.Global.getInt(
                        mainActivity.getContentResolver(), "development_settings_enabled", 0
                     )
                     != 0
               ? "android.settings.APPLICATION_DEVELOPMENT_SETTINGS"
               : "android.settings.DEVICE_INFO_SETTINGS";
            Object outcome;
            try {
               mainActivity.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
               outcome = Done.INSTANCE;
            } catch (Throwable error) {
               outcome = new Failure(error);
            }

            // The answer is true when startActivity did not throw and false otherwise.
            boolean failed = outcome instanceof Failure;
            result.success(!failed);
            return;
         }
         case 1335104854: {
            if (!method.equals("webcamState")) {
               break;
            }

            String sessionKey = (String)methodCall.argument("session");
            sessionKey.getClass();
            // Answers the camera's state as a JSON string, or null for an unknown session.
            CameraController camera = ShareService.webRtcSessions.get(sessionKey);

            result.success(camera != null ? camera.toJson().toString() : null);
            return;
         }
         case 1413692186: {
            if (!method.equals("activeShares")) {
               break;
            }

            // Answers the values of ShareService.sessionArgs converted to a list.
            Collection shares = ShareService.sessionArgs.values();
            shares.getClass();
            result.success(CollectionJoiner.toList(shares));
            return;
         }
         case 1484112759: {
            if (!method.equals("appVersion")) {
               break;
            }

            // Answers versionName followed by the version code in parentheses. API 28 and newer
            // use the long version code.
            PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            long versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               versionCode = packageInfo.getLongVersionCode();
            } else {
               versionCode = packageInfo.versionCode;
            }

            result.success(packageInfo.versionName + " (" + versionCode + ')');
            return;
         }
         case 1485520285: {
            if (!method.equals("pickPicture")) {
               break;
            }

            String device = (String)methodCall.argument("device");
            device.getClass();
            // An earlier picture pick that is still waiting is answered null. The device id is
            // then kept with the new result until the activity result with request code 46.
            ValuePair previous = mainActivity.pendingPictureRequest;
            if (previous != null) {
               previousCallback = (Callback)previous.second;
               if (previousCallback != null) {
                  previousCallback.success(null);
               }
            }

            mainActivity.pendingPictureRequest = new ValuePair(device, result);
            Intent pickIntent;
            // API 33 and newer use the system photo picker action. Older versions use GET_CONTENT
            // limited to openable images.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               pickIntent = new Intent("android.provider.action.PICK_IMAGES");
            } else {
               pickIntent = new Intent("android.intent.action.GET_CONTENT")
                  .setType("image/*")
                  .addCategory("android.intent.category.OPENABLE");
               pickIntent.getClass();
            }

            mainActivity.startActivityForResult(pickIntent, 46);
            return;
         }
         case 1487595416:
            if (!method.equals("takeShare")) {
               break;
            }

            // Answered and cleared in the same way as takeLink, so each share is delivered once.
            result.success(mainActivity.pendingShare);
            mainActivity.pendingShare = null;
            return;
         case 1537317376: {
            if (!method.equals("startDisplay")) {
               break;
            }

            String sessionKey = (String)methodCall.argument("session");
            sessionKey.getClass();

            // Without an engine or renderer the answer stays null and no display session is
            // registered.
            Object textureId = null;
            EngineHolder engine = mainActivity.flutterEngine;
            if (engine != null) {
               FlutterRenderer renderer = engine.renderer;
               if (renderer != null) {
                  TextureRegistry.SurfaceProducer textureEntry = renderer.createSurfaceProducer(1);

                  Map displays = mainActivity.displaySessions;
                  SessionListener subscription = new SessionListener(mainActivity, sessionKey);
                  FrameSink player = new FrameSink(mainActivity, sessionKey, 0);

                  // A session started again lets its earlier player and texture go; the native
                  // session goes on under the new one.
                  DisplaySession previous = (DisplaySession)displays.put(sessionKey, new DisplaySession(sessionKey, textureEntry, subscription, player));
                  if (previous != null) {
                     previous.player.stopPlaying();
                     previous.texture.setCallback(null);
                     previous.texture.release();
                  }
                  // The new texture's id is the answer the caller uses to show this session's
                  // frames.
                  textureId = textureEntry.id();
               }
            }

            result.success(textureId);
            return;
         }
         case 1594783784: {
            if (!method.equals("displayInput")) {
               break;
            }

            String session = (String)methodCall.argument("session");
            session.getClass();
            // The frames are handed to the activity's executor with the session key, and the call
            // answers at once, before they are processed.
            byte[] frames = (byte[])methodCall.argument("frames");
            frames.getClass();
            mainActivity.executor.execute(new TaskRunnable(11, session, frames));
            result.success(null);
            return;
         }
         case 1618675965: {
            if (!method.equals("stopShare")) {
               break;
            }

            String session = (String)methodCall.argument("session");
            session.getClass();
            mainActivity.getClass();
            mainActivity.startService(
               new Intent(mainActivity, ShareService.class).setAction("app.obvatra.STOP_SHARE").putExtra("session", session)
            );
            result.success(null);
            return;
         }
         case 1714754898: {
            if (!method.equals("stopRing")) {
               break;
            }

            ((RingtonePlayer)mainActivity.ringtonePlayer.get()).stop();
            // Stopping the ring also stops the call monitor but keeps it in callMonitor, whereas
            // watchCalls clears the field.
            CallMonitor callMonitor = mainActivity.callMonitor;
            if (callMonitor != null) {
               callMonitor.stop();
            }

            result.success(null);
            return;
         }
         case 1776514876: {
            if (!method.equals("startScanner")) {
               break;
            }

            // Any earlier scanner is closed before a new texture is created. Without an engine or
            // renderer the answer is null.
            QrCameraScanner oldScanner = mainActivity.qrScanner;
            if (oldScanner != null) {
               oldScanner.close();
            }

            Object scannerInfo = null;
            EngineHolder engine = mainActivity.flutterEngine;
            if (engine != null) {
               FlutterRenderer renderer = engine.renderer;
               if (renderer != null) {
                  TextureRegistry.SurfaceProducer textureEntry = renderer.createSurfaceProducer(1);
                  ActivityCallback dataHandler = new ActivityCallback(mainActivity, 1);
                  ActivityCallback updateHandler = new ActivityCallback(mainActivity, 2);

                  QrCameraScanner scanner = new QrCameraScanner(mainActivity, textureEntry, dataHandler, updateHandler);
                  Size size = scanner.previewSize;
                  mainActivity.qrScanner = scanner;

                  Long id = textureEntry.id();
                  // Answers the texture id, the preview width and height, and the sensor
                  // orientation, so the caller can size and rotate the preview.
                  scannerInfo = MapFactory.mapOf(
                     new ValuePair("texture", id),
                     new ValuePair("width", size.getWidth()),
                     new ValuePair("height", size.getHeight()),
                     new ValuePair("rotation", scanner.sensorOrientation)
                  );
               }
            }

            result.success(scannerInfo);
            return;
         }
         case 1984179183: {
            if (!method.equals("pickFolder")) {
               break;
            }

            String folderKind = (String)methodCall.argument("kind");
            folderKind.getClass();
            // An earlier folder pick that is still waiting is answered null. The kind is then
            // stored with the new result for the activity result with request code 45.
            ValuePair previous = mainActivity.pendingFolderRequest;
            if (previous != null) {
               previousCallback = (Callback)previous.second;
               if (previousCallback != null) {
                  previousCallback.success(null);
               }
            }

            mainActivity.pendingFolderRequest = new ValuePair(folderKind, result);
            // Read, write and persistable URI grants let the picked tree be kept across restarts.
            Intent treeIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(
               Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            );
            treeIntent.getClass();
            // For the photos kind on API 26 and newer, the picker starts at the DCIM folder of
            // primary storage.
            if (folderKind.equals("photos") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               Uri initialUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM");
               treeIntent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
            }

            mainActivity.startActivityForResult(treeIntent, 45);
            return;
         }
         case 1984876965: {
            if (!method.equals("setPref")) {
               break;
            }

            Object key = methodCall.argument("key");
            key.getClass();
            // Keys are stored under the "app." prefix that prefs strips, so values written here
            // come back under the same key. A null value removes the key.
            String prefKey = "app." + key;
            String value = (String)methodCall.argument("value");
            SharedPreferences.Editor editor = mainActivity.getPrefs().edit();
            if (value == null) {
               editor.remove(prefKey);
            } else {
               editor.putString(prefKey, value);
            }

            // apply writes asynchronously, so the call answers before the write reaches storage.
            editor.apply();
            result.success(null);
            return;
         }
      }

      // Reached when no case matches, or when a hash matches but equals rejects the name.
      result.notImplemented();
   }

   /**
    * Removes the captured key from the call's argument map while holding the call's monitor, so
    * the removal does not interleave with other code that locks the same call. The task is
    * returned unchanged.
    */
   @Override
   public final Object release(MessengerTask task) {
      ChannelCall call = (ChannelCall)this.payload;
      String key = (String)this.target;
      synchronized (call) {
         ((ArgumentMap)call.arguments).remove(key);
         return task;
      }
   }

   @Override
   public final Object create(ComponentContainer container) {
      switch (this.kind) {
         // Wraps the provider's create in a trace section named after the component, and finally
         // ends the section even if create throws.
         case 0: {
            String name = (String)this.target;
            ComponentDescriptor registration = (ComponentDescriptor)this.payload;

            try {
               Trace.beginSection(name);
               return registration.provider.create(container);
            } finally {
               Trace.endSection();
            }
         }
         // Builds a ComponentInfo that pairs the name with a string chosen by the extractor's
         // kind.
         default: {
            String name = (String)this.target;
            DispatchHelper extractor = (DispatchHelper)this.payload;
            Context context = (Context)container.get(Context.class);

            String version;
            switch (extractor.kind) {
               case 13: {
                  version = "";
                  // Any of the three version branches returns an empty string when application
                  // info is null.
                  ApplicationInfo applicationInfo = context.getApplicationInfo();
                  if (applicationInfo != null) {
                     version = String.valueOf(applicationInfo.targetSdkVersion);
                  }
                  break;
               }
               case 14: {
                  version = "";
                  ApplicationInfo applicationInfo = context.getApplicationInfo();
                  if (applicationInfo != null) {
                     version = String.valueOf(applicationInfo.minSdkVersion);
                  }
                  break;
               }
               case 15:
                  version = "";
                  // The checks run in order, so the first matching feature wins, and a device with
                  // none of them gives an empty string.
                  if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                     version = "tv";
                  } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                     version = "watch";
                  } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                     version = "auto";
                  } else {
                     // The embedded feature is checked only on API 26 and newer.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                        version = "embedded";
                     }
                  }
                  break;
               default: {
                  version = "";
                  // Reads the installer package name and passes it through safeValue. The value
                  // stays empty when no installer is recorded.
                  String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                  if (installerPackageName != null) {
                     version = FirebaseCommonRegistrar.safeValue(installerPackageName);
                  }
                  break;
               }
            }

            return new ComponentInfo(name, version);
         }
      }
   }

   /**
    * General constructor. kind selects the branch in execute and create, while apply, onResult,
    * onMethodCall and release ignore it.
    */
   public ChannelHandler(int kind, Object target, Object payload) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }
}
