/*
 * Hosts the Flutter engine and bridges Android events to Dart over a channel named "obvatra",
 * which onCreate builds on the engine bridge. Intents such as share, pairing link, webcam and USB
 * accessory events, intercepted volume keys and file transfer answers are sent on that channel.
 * Shares and links that arrive before the channel exists are kept in fields instead. System
 * pickers, the share request and permission prompts are tracked by request code, each with one
 * pending callback that is cleared before it is answered. Resources follow the lifecycle: the
 * multicast lock is held from onStart to onStop, the battery poller runs from onResume to onPause,
 * and receivers, texture producers, sessions and the executor are torn down in onDestroy.
 */
package app.obvatra;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import app.obvatra.media.ShareService;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.LazyRef;
import unnamed.ChannelHandler;
import unnamed.RequestBuilder;
import unnamed.FileImportTask;
import unnamed.Equality;
import unnamed.SchedulerProvider;
import unnamed.EngineHolder;
import unnamed.CallMonitor;
import unnamed.MapFactory;
import unnamed.SegmentTransform;
import unnamed.IntSets;
import unnamed.ActivityRunnable;
import unnamed.AccessoryOptions;
import unnamed.CollectionJoiner;
import unnamed.MimeTypes;
import unnamed.AccessoryState;
import unnamed.ArrayUtil;
import unnamed.StringUtils;
import unnamed.ProducerCallback;
import unnamed.BitmapStorage;
import unnamed.DisplaySession;
import unnamed.PluginHostProvider;
import unnamed.NameList;
import unnamed.Closeables;
import unnamed.MediaSaveTask;
import unnamed.QrCameraScanner;
import unnamed.Failure;
import unnamed.ApiCompat;
import unnamed.CameraUtil;
import unnamed.CameraController;
import unnamed.ValuePair;
import unnamed.RingtonePlayer;
import unnamed.EmptyLists;
import unnamed.EventReceiver;
import unnamed.Callback;
import unnamed.BaseActivity;
import unnamed.DocumentFileSystem;
import unnamed.AppHelpers;
import unnamed.PlatformHost;
import unnamed.BackgroundTasks;
import unnamed.BackgroundWorker;
import unnamed.AudioPipeline;
import unnamed.DispatchTask;

public final class MainActivity extends BaseActivity {
    /**
     * Set in onCreate from DocumentFileSystem.getInstance for this activity; static, so it
     * outlives any single activity instance.
     */
    public static DocumentFileSystem instance;
    /**
     * Closed in onDestroy when non-null.
     */
    public QrCameraScanner qrScanner;
    /**
     * Callback for the file picker, request code 44; onActivityResult nulls it before answering,
     * so a repeated result is ignored.
     */
    public Callback pendingFilesRequest;
    /**
     * Null until onCreate builds it, which happens after the launch intent is handled, so every
     * sender checks for null first.
     */
    public SchedulerProvider channel;
    /**
     * Acquired in onStart and released and nulled in onStop.
     */
    public WifiManager.MulticastLock multicastLock;
    /**
     * Pairing link kept by onNewIntent when the channel did not exist yet; a later link overwrites
     * it.
     */
    public String pendingLink;
    /**
     * Share map kept by handleShareIntent under the same rule as pendingLink; only the latest
     * share is kept.
     */
    public Map<String, ? extends Object> pendingShare;
    public CallMonitor callMonitor;
    /**
     * Pair of device string and callback for request code 46.
     */
    public ValuePair pendingPictureRequest;
    /**
     * Pair of folder key ("files" or "photos") and callback for request code 45.
     */
    public ValuePair pendingFolderRequest;
    /**
     * Registered in onCreate for accessory-detached broadcasts and unregistered in onDestroy.
     */
    public EventReceiver usbReceiver;
    /**
     * Pair of session key and callback for request code 41.
     */
    public ValuePair pendingShareRequest;
    public EngineHolder flutterEngine;
    /**
     * When true, dispatchKeyEvent consumes both volume keys instead of letting the system change
     * the volume.
     */
    public boolean volumeKeysIntercepted;
    /**
     * Registered in onCreate for power connected and disconnected broadcasts; unregistered in
     * onDestroy.
     */
    public EventReceiver powerReceiver;
    /**
     * True only between onResume and onPause; connectUsbAccessory reads it to decide whether to
     * bring the activity to the front.
     */
    public boolean resumed;

    /**
     * Its value is cast to RingtonePlayer and detached in onDestroy.
     */
    public final LazyRef ringtonePlayer = new LazyRef(new PluginHostProvider(this));

    /**
     * One waiting callback per permission request code; requestPermission answers an older one
     * with FALSE before replacing it, and onRequestPermissionsResult removes it before answering.
     */
    public final LinkedHashMap<Integer, Callback> pendingPermissions = new LinkedHashMap<>();
    /**
     * DisplaySession values, each stopped in onDestroy before the map is cleared.
     */
    public final LinkedHashMap displaySessions = new LinkedHashMap();
    /**
     * Single worker thread, so tasks submitted here run one at a time in order; shut down in
     * onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final LinkedHashSet<String> keepScreenOnSessions = new LinkedHashSet<>();
    /**
     * Main-looper handler used for the battery poller and for system UI visibility dispatches.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onResume and removed in onPause and onDestroy, so it is only queued while the
     * activity is in the foreground.
     */
    public final ActivityRunnable batteryPoller = new ActivityRunnable(2, this);
    /**
     * Surface producers keyed by session key; updateTextureForKey adds and removes entries, and
     * onDestroy releases every one.
     */
    public final LinkedHashMap textureProducers = new LinkedHashMap();

    /**
     * Returns the full URI string only for links with scheme "obvatra" and host "pair". Any other
     * data URI, a missing one, or a null intent gives null.
     */
    public static String pairingLinkFrom(Intent intent) {
        Uri link = null;
        Uri data = intent != null ? intent.getData() : null;
        if (data != null) {
            link = data;
            if (!Equality.areEqual(data.getScheme(), "obvatra") || !Equality.areEqual(data.getHost(), "pair")) {
                link = null;
            }
        }
        if (link != null) {
            return link.toString();
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handled before the channel exists, so a launch link or share waits for takeLink or takeShare.
        onNewIntent(getIntent());
        // The channel has not been built at this point, so onNewIntent above could only store
        // links and shares in the pending fields.
        instance = DocumentFileSystem.getInstance(this);
        // Cleared again in onDestroy, so the static field never points at a destroyed activity.
        MimeTypes.activity = this;
        flutterEngine = new EngineHolder(new FlutterRenderer(), new DartSide());
        // Uses the new engine holder, so it must run after it is built.
        AppHelpers.reportDisplayMetrics(this, flutterEngine);
        PlatformHost platformHost = new PlatformHost(flutterEngine.engineBridge);
        BackgroundTasks.run(new BackgroundWorker(1, new AudioPipeline(platformHost)));
        // Visibility changes are posted to the main handler as a DispatchTask carrying the
        // platform host and the new flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> mainHandler.post(new DispatchTask(platformHost, visibility, 2)));
        // From here on, onNewIntent, handleShareIntent and connectUsbAccessory send directly
        // instead of storing pending values.
        channel = new SchedulerProvider(flutterEngine.engineBridge, "obvatra");
        channel.setMethodCallHandler(new ChannelHandler(3, this, new RequestBuilder()));
        // The listener wraps the send in runOnUiThread and sends a map of the transfer and the
        // accept flag as "transferAnswer"; onDestroy resets it to null.
        ShareService.transferListener = (transfer, accept) -> runOnUiThread(() -> channel.send("transferAnswer",
                MapFactory.mapOf(new ValuePair("transfer", transfer), new ValuePair("accept", accept)), null));
        usbReceiver = new EventReceiver(this, 0);
        // Only detach events are registered here; attach arrives as an activity intent handled in
        // onNewIntent.
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_ACCESSORY_DETACHED"));
        powerReceiver = new EventReceiver(this, 1);
        // One filter carries both power actions, so a single receiver gets connect and disconnect.
        IntentFilter power = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        power.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        registerReceiver(powerReceiver, power);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // While interception is on, every action of either volume key is consumed by returning
        // true, including key-up and repeats, so the system volume never changes.
        if (this.volumeKeysIntercepted && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Only the first key-down, with repeat count 0, is reported, so holding the key sends
            // a single "volumeKey" event and key-up sends none.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                SchedulerProvider schedulerProvider = this.channel;
                if (schedulerProvider != null) {
                    schedulerProvider.send("volumeKey", keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down", null);
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final Map getBatteryStatus(Intent intent) {
        // With a null intent, registerReceiver with a null receiver returns the last sticky
        // BATTERY_CHANGED broadcast without registering anything; if there is none, the result is
        // null.
        if (intent == null && (intent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))) == null) {
            return null;
        }
        int level = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        // Missing or invalid extras give null, and a scale of 0 can never reach the division.
        if (level < 0 || scale <= 0) {
            return null;
        }
        int status = intent.getIntExtra("status", -1);
        // Level 45 with scale 50 gives 4500 / 50 = 90; integer division truncates, and clamp keeps
        // the result within 0..100. Charging is true for both the charging and the full status.
        return MapFactory.mapOf(new ValuePair[]{new ValuePair("level", Equality.clamp((level * 100) / scale, 0, 100)), new ValuePair("charging", Boolean.valueOf(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL))});
    }

    public final Uri getFolderUri(String key) {
        // Folders are stored under "folder." plus the key, for example "folder.files".
        String saved = getPrefs().getString("folder." + key, null);
        Uri uri = saved != null ? Uri.parse(saved) : null;
        if (uri != null) {
            // A saved URI counts only while a persisted grant for that exact URI with read access
            // still exists; a released or revoked grant makes this return null even though the
            // preference remains.
            List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
            if (!persistedUriPermissions.isEmpty()) {
                for (UriPermission permission : persistedUriPermissions) {
                    if (Equality.areEqual(permission.getUri(), uri) && permission.isReadPermission()) {
                        return uri;
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    public final String getFolderName(String key) {
        Uri folderUri = getFolderUri(key);
        if (folderUri == null) {
            return null;
        }
        // Converts the tree URI into the document URI of the tree's root, which is the one that
        // can be queried for a display name.
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri));
        // Any failure while querying the display name falls back to the tree URI's last segment.
        Object result;
        try {
            Cursor cursor = getContentResolver().query(documentUri, new String[]{"_display_name"}, null, null, null);
            if (cursor == null) {
                result = null;
            } else {
                try {
                    // Only column 0 of the first row is read; an empty cursor gives null and falls
                    // back to the path segment.
                    result = cursor.moveToFirst() ? cursor.getString(0) : null;
                } catch (Throwable readError) {
                    // Closes the cursor with the read error attached and rethrows it; the outer
                    // catch then turns it into a Failure.
                    Closeables.closeFinally(cursor, readError);
                    throw readError;
                }
                cursor.close();
            }
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // A Failure means the query threw, and it is treated the same as a missing name.
        String displayName = (String) (result instanceof Failure ? null : result);
        if (displayName == null) {
            String lastPathSegment = folderUri.getLastPathSegment();
            if (lastPathSegment != null) {
                // Takes the text after the last ':' of the last segment, passing the whole segment
                // as the fallback; for example, primary:Music/Obvatra gives Music/Obvatra.
                return StringUtils.substringAfterLast(lastPathSegment, ':', lastPathSegment);
            }
            return null;
        }
        return displayName;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Picture result: the pending pair is cleared first, a cancel or a missing URI answers
        // null, and otherwise the device key, the picked URI and the callback go to a
        // MediaSaveTask on a new thread.
        if (requestCode == 46) {
            ValuePair pictureRequest = this.pendingPictureRequest;
            if (pictureRequest != null) {
                String device = (String) pictureRequest.first;
                Callback callback = (Callback) pictureRequest.second;
                this.pendingPictureRequest = null;
                Uri picked = intent != null ? intent.getData() : null;
                if (resultCode != RESULT_OK || picked == null) {
                    callback.onResult(null);
                    return;
                } else {
                    new Thread(new MediaSaveTask(this, device, picked, callback, 1)).start();
                    return;
                }
            }
            return;
        }
        if (requestCode == 45) {
            ValuePair folderRequest = this.pendingFolderRequest;
            if (folderRequest != null) {
                String folderKey = (String) folderRequest.first;
                Callback callback = (Callback) folderRequest.second;
                this.pendingFolderRequest = null;
                Uri folderUri = intent != null ? intent.getData() : null;
                if (resultCode != RESULT_OK || folderUri == null) {
                    callback.onResult(null);
                    return;
                }
                // Read access always; the "files" folder also needs write access.
                int takeFlags = (Equality.areEqual(folderKey, "files") ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0) | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                try {
                    // A failed grant is ignored, but then getFolderUri finds no persisted read
                    // grant, so getFolderName at the end answers null even though the preference
                    // is written.
                    getContentResolver().takePersistableUriPermission(folderUri, takeFlags);
                } catch (Throwable ignored) {
                }
                String previous = getPrefs().getString("folder." + folderKey, null);
                // Picking the same folder again keeps its grant, because previous is cleared and
                // nothing is released.
                if (previous != null && previous.equals(folderUri.toString())) {
                    previous = null;
                }
                if (previous != null) {
                    // Release the previous folder's grant only if no other folder key still uses it.
                    List<String> folderKeys = ArrayUtil.asList(new String[]{"files", "photos"});
                    boolean usedElsewhere = false;
                    for (String otherKey : folderKeys) {
                        // For example, if "photos" is moved to a new folder while "files" still
                        // stores the old one, usedElsewhere becomes true and the shared grant is
                        // kept.
                        if (!Equality.areEqual(otherKey, folderKey) && Equality.areEqual(getPrefs().getString("folder." + otherKey, null), previous)) {
                            usedElsewhere = true;
                            break;
                        }
                    }
                    if (!usedElsewhere) {
                        try {
                            // Releasing read and write together covers either grant taken above.
                            getContentResolver().releasePersistableUriPermission(Uri.parse(previous), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Stored whether or not the grant above succeeded; getFolderUri re-checks the
                // grant on every read.
                getPrefs().edit().putString("folder." + folderKey, folderUri.toString()).apply();
                if (Equality.areEqual(folderKey, "files")) {
                    // Only the "files" key also updates the shared-folder URI held by the object
                    // from DocumentFileSystem.getInstance.
                    DocumentFileSystem.getInstance(this).sharedFolderUri = folderUri;
                }
                // The name is read back through getFolderUri, so it reflects whether the grant
                // actually took effect.
                callback.onResult(getFolderName(folderKey));
                return;
            }
            return;
        }
        // Files result: URIs come from ClipData for multiple selection; the single data URI is
        // used only when ClipData gave none, so a URI present in both places is not added twice.
        if (requestCode == 44) {
            Callback callback = this.pendingFilesRequest;
            if (callback != null) {
                this.pendingFilesRequest = null;
                NameList pickedUris = CameraUtil.newNameList();
                if (intent != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        for (int i = 0; i < itemCount; i++) {
                            pickedUris.add(clipData.getItemAt(i).getUri());
                        }
                    }
                }
                if (pickedUris.isEmpty() && intent != null) {
                    Uri data = intent.getData();
                    if (data != null) {
                        pickedUris.add(data);
                    }
                }
                NameList snapshot = CameraUtil.snapshot(pickedUris);
                // A cancelled result answers the empty list even if URIs were present; otherwise
                // the snapshot is imported on a new thread by FileImportTask, which receives the
                // callback.
                if (resultCode == RESULT_OK && !snapshot.isEmpty()) {
                    new Thread(new FileImportTask(this, snapshot, callback, 5)).start();
                    return;
                } else {
                    callback.onResult(EmptyLists.EMPTY);
                    return;
                }
            }
            return;
        }
        // Share request: on success the result code and data intent are stored in
        // ShareService.pendingProjections under the session key, and the callback gets TRUE; a
        // cancel or missing data gives FALSE and stores nothing.
        if (requestCode == 41) {
            ValuePair shareRequest = this.pendingShareRequest;
            if (shareRequest != null) {
                String sessionKey = (String) shareRequest.first;
                Callback callback = (Callback) shareRequest.second;
                this.pendingShareRequest = null;
                if (resultCode != RESULT_OK || intent == null) {
                    callback.onResult(Boolean.FALSE);
                } else {
                    ShareService.pendingProjections.put(sessionKey, new ValuePair(Integer.valueOf(resultCode), intent));
                    callback.onResult(Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        MimeTypes.activity = null;
        ShareService.transferListener = null;
        // updateTextureForKey with false removes each key from textureProducers while this loop
        // runs, so the loop walks the list built from the key set rather than the live map.
        Iterator it = CollectionJoiner.toList(this.textureProducers.keySet()).iterator();
        while (it.hasNext()) {
            updateTextureForKey((String) it.next(), false);
        }
        EventReceiver usbReceiver = this.usbReceiver;
        if (usbReceiver != null) {
            try {
                // A failed unregister is ignored, and the field is nulled either way.
                unregisterReceiver(usbReceiver);
            } catch (Throwable ignored) {
            }
        }
        this.usbReceiver = null;
        EventReceiver powerReceiver = this.powerReceiver;
        if (powerReceiver != null) {
            try {
                unregisterReceiver(powerReceiver);
            } catch (Throwable ignored) {
            }
        }
        this.powerReceiver = null;
        // onPause already removes the poller; this also covers a destroy that did not follow a
        // pause.
        this.mainHandler.removeCallbacks(this.batteryPoller);
        ((RingtonePlayer) this.ringtonePlayer.get()).detach();
        QrCameraScanner scanner = this.qrScanner;
        if (scanner != null) {
            scanner.close();
        }
        Iterator sessions = this.displaySessions.values().iterator();
        while (sessions.hasNext()) {
            ((DisplaySession) sessions.next()).stop();
        }
        this.displaySessions.clear();
        // shutdown stops new submissions but lets already queued tasks run.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs first; on a share it replaces the activity intent with a MAIN intent, so the same
        // share is not handled again through getIntent.
        handleShareIntent(intent);
        // An accessory-attached launch connects at once using the accessory carried in the intent.
        if (Equality.areEqual(intent.getAction(), "android.hardware.usb.action.USB_ACCESSORY_ATTACHED")) {
            connectUsbAccessory(intent);
        }
        // Unlike links and shares, a webcam request that arrives before the channel exists is
        // dropped rather than stored.
        String webcam = intent.getStringExtra("app.obvatra.webcam");
        if (webcam != null) {
            SchedulerProvider schedulerProvider = this.channel;
            if (schedulerProvider != null) {
                schedulerProvider.send("openWebcam", webcam, null);
            }
        }
        String link = pairingLinkFrom(intent);
        if (link != null) {
            SchedulerProvider schedulerProvider = this.channel;
            if (schedulerProvider != null) {
                schedulerProvider.send("link", link, null);
            } else {
                this.pendingLink = link;
            }
        }
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        // Stops battery polling while the activity is not in the foreground; onResume starts it
        // again.
        this.mainHandler.removeCallbacks(this.batteryPoller);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing the callback means a late or repeated result for the same code finds nothing
        // and is ignored.
        Callback callback = this.pendingPermissions.remove(Integer.valueOf(requestCode));
        if (callback != null) {
            // Any single grant counts, so a fine location request that is denied while coarse is
            // granted answers TRUE; an empty results array answers FALSE.
            boolean granted = false;
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
                i++;
            }
            callback.onResult(Boolean.valueOf(granted));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // Removing before posting keeps at most one poller queued, even if onResume runs twice
        // without an onPause.
        this.mainHandler.removeCallbacks(this.batteryPoller);
        this.mainHandler.post(this.batteryPoller);
    }

    @Override
    public final void onStart() {
        super.onStart();
        WifiManager.MulticastLock lock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createMulticastLock("obvatra");
        // Without reference counting, the single release in onStop undoes the acquire no matter
        // how often onStart ran.
        lock.setReferenceCounted(false);
        lock.acquire();
        this.multicastLock = lock;
    }

    @Override
    public final void onStop() {
        WifiManager.MulticastLock multicastLock = this.multicastLock;
        if (multicastLock != null) {
            // Releases only a lock that is still held; the field is nulled in every case.
            if (!multicastLock.isHeld()) {
                multicastLock = null;
            }
            if (multicastLock != null) {
                multicastLock.release();
            }
        }
        this.multicastLock = null;
        super.onStop();
    }

    public final String openFile(String path) throws IOException {
        // Content URIs open directly with the resolver's MIME type; when the type is null, the
        // method falls through and returns "missing".
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            String type = getContentResolver().getType(uri);
            if (type != null) {
                Intent view = new Intent("android.intent.action.VIEW").setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // The chooser intent repeats the read-grant flag so that the app picked from
                    // the chooser still receives read access to the URI.
                    startActivity(Intent.createChooser(view, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    return "done";
                } catch (ActivityNotFoundException unused) {
                    return "noApp";
                }
            }
        } else {
            File file = new File(path);
            if (file.isFile()) {
                // Canonical paths resolve "..", "." and symbolic links on both sides before the
                // Received folder prefix is removed.
                String receivedPath = new File(getExternalFilesDir(null), "Received").getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // A file outside Received keeps its full canonical path here, so the URI path then
                // repeats every segment of that path.
                String withoutPrefix = StringUtils.removePrefix(filePath, receivedPath);
                // Drop leading '/' characters from the path relative to the received folder.
                int start = 0;
                // For example, Received/a/b.txt leaves "/a/b.txt" after the prefix is removed, and
                // this loop turns it into "a/b.txt".
                while (start < withoutPrefix.length() && withoutPrefix.charAt(start) == '/') {
                    start++;
                }
                String relativePath = withoutPrefix.subSequence(start, withoutPrefix.length()).toString();
                Uri.Builder builder = new Uri.Builder().scheme("content");
                // Each path segment passes through SegmentTransform before the segments are
                // rejoined with "/"; the authority is the package name plus ".files".
                Uri uri = builder.authority(getPackageName() + ".files")
                        .encodedPath("/".concat(CollectionJoiner.joinToString(StringUtils.split(relativePath, new char[]{'/'}), "/", null, null, new SegmentTransform(1), 30)))
                        .build();
                // The MIME type is taken from the file name alone, not from the file's contents.
                Intent view = new Intent("android.intent.action.VIEW").setDataAndType(uri, MimeTypes.mimeTypeOf(file.getName())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(view, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    return "done";
                } catch (ActivityNotFoundException unused) {
                    return "noApp";
                }
            }
        }
        return "missing";
    }

    public final boolean openUrl(String url) {
        // Trim whitespace and space characters from both ends.
        int end = url.length() - 1;
        int start = 0;
        boolean startFound = false;
        // The loop advances start to the first non-space character, then moves end back to the
        // last one; an all-space input leaves an empty string, which has no scheme and returns
        // false.
        while (start <= end) {
            char ch = url.charAt(!startFound ? start : end);
            boolean isSpace = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
            if (!startFound) {
                if (!isSpace) {
                    startFound = true;
                } else {
                    start++;
                }
                continue;
            }
            if (!isSpace) {
                break;
            }
            end--;
        }
        Uri uri = Uri.parse(url.subSequence(start, end + 1).toString());
        String[] schemes = {"http", "https"};
        LinkedHashSet webSchemes = new LinkedHashSet(MapFactory.mapCapacity(2));
        for (int i = 0; i < 2; i++) {
            webSchemes.add(schemes[i]);
        }
        String scheme = uri.getScheme();
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (webSchemes.contains(lowerScheme)) {
            try {
                // The BROWSABLE category limits the match to activities that accept links opened
                // from a browser.
                startActivity(new Intent("android.intent.action.VIEW", uri).addCategory("android.intent.category.BROWSABLE"));
                return true;
            } catch (ActivityNotFoundException unused) {
                return false;
            }
        }
        return false;
    }

    public final Integer connectUsbAccessory(Intent intent) {
        UsbAccessory usbAccessory;
        if (intent != null) {
            // From API 33 the typed extra lookup goes through ApiCompat; older releases use the
            // untyped getParcelableExtra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                usbAccessory = (UsbAccessory) ApiCompat.getAccessory(intent);
            } else {
                usbAccessory = intent.getParcelableExtra("accessory");
            }
        } else {
            usbAccessory = null;
        }
        // Snapshot of the accessory state, compared after connecting to detect a change.
        AccessoryState stateBefore = AccessoryState.current();
        Integer port;
        if (usbAccessory != null) {
            // An accessory named in the intent is connected directly, without the Obvatra
            // manufacturer and model check below.
            port = BitmapStorage.connect(this, usbAccessory, new AccessoryOptions());
        } else {
            AccessoryOptions options = new AccessoryOptions();
            // With no accessory in the intent, the first attached accessory whose manufacturer and
            // model are both "Obvatra" is used. A null list or no match returns null.
            UsbAccessory[] accessoryList = ((UsbManager) getSystemService("usb")).getAccessoryList();
            if (accessoryList != null) {
                int length = accessoryList.length;
                int i = 0;
                UsbAccessory matching;
                while (true) {
                    if (i >= length) {
                        matching = null;
                        break;
                    }
                    matching = accessoryList[i];
                    if (Equality.areEqual(matching.getManufacturer(), "Obvatra") && Equality.areEqual(matching.getModel(), "Obvatra")) {
                        break;
                    }
                    i++;
                }
                if (matching != null) {
                    port = BitmapStorage.connect(this, matching, options);
                } else {
                    port = null;
                }
            } else {
                port = null;
            }
        }
        // The event is sent only when connect returned a port and the accessory state changed
        // during the call; a repeated attach that leaves the state as it was sends nothing.
        if (port != null && AccessoryState.current() != stateBefore) {
            SchedulerProvider schedulerProvider = this.channel;
            if (schedulerProvider != null) {
                schedulerProvider.send("usbPort", port, null);
            }
            if (!this.resumed) {
                try {
                    // NEW_TASK with REORDER_TO_FRONT brings the existing activity forward when it
                    // is not resumed; any failure to start it is ignored.
                    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } catch (Throwable ignored) {
                }
            }
        }
        return port;
    }

    public final SharedPreferences getPrefs() {
        // The same private file holds the folder URIs read by getFolderUri and written in
        // onActivityResult.
        return getSharedPreferences("obvatra", Context.MODE_PRIVATE);
    }

    public final void requestPermission(int requestCode, Callback result, String permission) {
        String coarse;
        // Fine location also accepts coarse: if coarse is already granted, the request succeeds at
        // once; otherwise both are requested together.
        if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
            coarse = "android.permission.ACCESS_COARSE_LOCATION";
        } else {
            coarse = null;
        }
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED || (coarse != null && checkSelfPermission(coarse) == PackageManager.PERMISSION_GRANTED)) {
            result.onResult(Boolean.TRUE);
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("permissions", Context.MODE_PRIVATE);
        // The "permissions" file records that a permission was asked for before. If it was, and
        // the system no longer shows a rationale, the request is treated as permanently denied:
        // app settings open and the callback gets FALSE.
        if (sharedPreferences.getBoolean(permission, false) && !shouldShowRequestPermissionRationale(permission)) {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null)));
            result.onResult(Boolean.FALSE);
            return;
        }
        sharedPreferences.edit().putBoolean(permission, true).apply();
        // An older request with the same code is answered FALSE so that its caller is not left
        // waiting.
        Callback previous = this.pendingPermissions.remove(Integer.valueOf(requestCode));
        if (previous != null) {
            previous.onResult(Boolean.FALSE);
        }
        this.pendingPermissions.put(Integer.valueOf(requestCode), result);
        // A null coarse entry is skipped, so either one or two permissions are requested.
        String[] candidates = {permission, coarse};
        ArrayList<String> requested = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String candidate = candidates[i];
            if (candidate != null) {
                requested.add(candidate);
            }
        }
        requestPermissions(requested.toArray(new String[0]), requestCode);
    }

    public final void handleShareIntent(Intent intent) {
        Collection files;
        // Only the "app.obvatra.SHARED" action is handled; any other intent returns without
        // effect.
        if (Equality.areEqual(intent != null ? intent.getAction() : null, "app.obvatra.SHARED")) {
            setIntent(new Intent("android.intent.action.MAIN"));
            String[] paths = intent.getStringArrayExtra("app.obvatra.files");
            // A missing files array, or a null set from toSet, becomes the empty list.
            if (paths == null || (files = IntSets.toSet(paths)) == null) {
                files = EmptyLists.EMPTY;
            }
            String text = intent.getStringExtra("app.obvatra.text");
            // Files take precedence: when both files and text are present, only the files are sent
            // or stored.
            if (!files.isEmpty()) {
                Map<String, ? extends Object> fileShare = Collections.singletonMap("files", new ArrayList<>(files));
                SchedulerProvider schedulerProvider = this.channel;
                if (schedulerProvider != null) {
                    schedulerProvider.send("share", fileShare, null);
                    return;
                } else {
                    this.pendingShare = fileShare;
                    return;
                }
            }
            // Null or blank text is dropped, so an intent with no files and no usable text does
            // nothing.
            if (text == null || StringUtils.isBlank(text)) {
                return;
            }
            Map<String, ? extends Object> textShare = Collections.singletonMap("text", text);
            SchedulerProvider schedulerProvider = this.channel;
            if (schedulerProvider != null) {
                schedulerProvider.send("share", textShare, null);
            } else {
                this.pendingShare = textShare;
            }
        }
    }

    public final Long updateTextureForKey(String key, boolean enable) {
        CameraController cameraController = ShareService.webRtcSessions.get(key);
        // A repeated enable returns the existing producer's id. An enable for an unknown session
        // key falls to the else branch and releases any producer still kept for that key.
        if (enable && cameraController != null) {
            TextureRegistry.SurfaceProducer existing = (TextureRegistry.SurfaceProducer) this.textureProducers.get(key);
            if (existing != null) {
                return Long.valueOf(existing.id());
            }
            EngineHolder engineHandle = this.flutterEngine;
            // Returns null if the engine or its renderer is not available.
            if (engineHandle != null) {
                FlutterRenderer renderer = engineHandle.renderer;
                if (renderer != null) {
                    TextureRegistry.SurfaceProducer producer = renderer.createSurfaceProducer(1);
                    // The producer is sized to the controller's preview size before its surface is
                    // handed to the camera controller.
                    producer.setSize(cameraController.previewSize.getWidth(), cameraController.previewSize.getHeight());
                    producer.setCallback(new ProducerCallback(cameraController, producer, 16, false));
                    cameraController.setPreviewSurface(producer.getSurface());
                    this.textureProducers.put(key, producer);
                    // The producer id is the value returned to the caller, and the same id comes
                    // back on a later enable for this key.
                    return Long.valueOf(producer.id());
                }
            }
        } else {
            if (cameraController != null) {
                // The preview surface is detached from the camera before the producer that owns it
                // is released.
                cameraController.setPreviewSurface(null);
            }
            TextureRegistry.SurfaceProducer released = (TextureRegistry.SurfaceProducer) this.textureProducers.remove(key);
            if (released != null) {
                released.release();
            }
        }
        return null;
    }
}
