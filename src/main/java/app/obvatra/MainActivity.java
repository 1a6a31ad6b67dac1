package app.obvatra;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import app.obvatra.media.ShareService;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.embedding.engine.renderer.e;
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
import java.util.concurrent.ConcurrentHashMap;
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
    public static DocumentFileSystem instance;
    public QrCameraScanner server;
    public Callback pendingFilesRequest;
    public SchedulerProvider channel;
    public WifiManager.MulticastLock multicastLock;
    public String pendingLink;
    public Map<String, ? extends Object> pendingShare;
    public CallMonitor store;
    public ValuePair pendingTreeRequest;
    public ValuePair pendingFolderRequest;
    public EventReceiver receiver;
    public ValuePair pendingShareRequest;
    public EngineHolder flutterEngine;
    public boolean volumeKeysIntercepted;
    public EventReceiver otherReceiver;
    public boolean resumed;

    public final LazyRef pluginHost = new LazyRef(new PluginHostProvider(this));

    public final LinkedHashMap<Integer, Callback> pendingPermissions = new LinkedHashMap<>();
    public final LinkedHashMap activeSubscriptions = new LinkedHashMap();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final LinkedHashSet<String> seenUris = new LinkedHashSet<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityRunnable batteryPoller = new ActivityRunnable(2, this);
    public final LinkedHashMap textureProducers = new LinkedHashMap();

    /**
     * Returns the full URI string only for links with scheme "obvatra" and host "pair". Any other
     * data URI, a missing one, or a null intent gives null.
     */
    public static String pairingLinkFrom(Intent intent) {
        Uri data = null;
        Uri data2 = intent != null ? intent.getData() : null;
        if (data2 != null) {
            data = data2;
            if (!Equality.areEqual(data2.getScheme(), "obvatra") || !Equality.areEqual(data2.getHost(), "pair")) {
                data = null;
            }
        }
        if (data != null) {
            return data.toString();
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handled before the channel exists, so a launch link or share waits for takeLink or takeShare.
        onNewIntent(getIntent());
        instance = DocumentFileSystem.getInstance(this);
        MimeTypes.instance = this;
        flutterEngine = new EngineHolder(new e(), new DartSide());
        AppHelpers.reportDisplayMetrics(this, flutterEngine);
        PlatformHost platformHost = new PlatformHost(flutterEngine.engineBridge);
        BackgroundTasks.run(new BackgroundWorker(1, new AudioPipeline(platformHost)));
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> mainHandler.post(new DispatchTask(platformHost, visibility, 2)));
        channel = new SchedulerProvider(flutterEngine.engineBridge, "obvatra");
        channel.setMethodCallHandler(new ChannelHandler(3, this, new RequestBuilder()));
        ShareService.transferListener = (transfer, accept) -> runOnUiThread(() -> channel.send("transferAnswer",
                MapFactory.mapOf(new ValuePair("transfer", transfer), new ValuePair("accept", accept)), null));
        receiver = new EventReceiver(this, 0);
        registerReceiver(receiver, new IntentFilter("android.hardware.usb.action.USB_ACCESSORY_DETACHED"));
        otherReceiver = new EventReceiver(this, 1);
        IntentFilter power = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        power.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        registerReceiver(otherReceiver, power);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (this.volumeKeysIntercepted && (keyCode == 24 || keyCode == 25)) {
            if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                SchedulerProvider schedulerProvider = this.channel;
                if (schedulerProvider != null) {
                    schedulerProvider.send("volumeKey", keyCode == 24 ? "up" : "down", null);
                }
            }
            // Consumed even when no channel is attached, so the key press is dropped rather than
            // passed to the system.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A null intent falls back to the sticky battery broadcast, which registerReceiver with a null
     * receiver returns without registering anything. A missing or invalid level or scale gives
     * null rather than a made-up percentage.
     */
    public final Map getBatteryStatus(Intent intent) {
        if (intent == null && (intent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))) == null) {
            return null;
        }
        int intExtra = intent.getIntExtra("level", -1);
        int intExtra2 = intent.getIntExtra("scale", -1);
        if (intExtra < 0 || intExtra2 <= 0) {
            return null;
        }
        int intExtra3 = intent.getIntExtra("status", -1);
        // Integer percentage, e.g. level 45 of scale 50 gives 90. The clamp keeps odd readings
        // within 0..100. Status values 2 and 5 (charging and full) both count as charging.
        return MapFactory.mapOf(new ValuePair[]{new ValuePair("level", Equality.clamp((intExtra * 100) / intExtra2, 0, 100)), new ValuePair("charging", Boolean.valueOf(intExtra3 == 2 || intExtra3 == 5))});
    }

    /**
     * A stored folder is returned only while a persisted grant with read access still matches it
     * exactly. A revoked grant, or no grants at all, makes the saved preference act as unset.
     */
    public final Uri getFolderUri(String key) {
        String string = getPrefs().getString("folder." + key, null);
        Uri uri = string != null ? Uri.parse(string) : null;
        if (uri != null) {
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
        Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri));
        // Any failure while querying the display name falls back to the tree URI's last segment.
        Object result;
        try {
            Cursor cursor = getContentResolver().query(buildDocumentUriUsingTree, new String[]{"_display_name"}, null, null, null);
            if (cursor == null) {
                result = null;
            } else {
                try {
                    result = cursor.moveToFirst() ? cursor.getString(0) : null;
                } catch (Throwable readError) {
                    Closeables.closeFinally(cursor, readError);
                    throw readError;
                }
                cursor.close();
            }
        } catch (Throwable th) {
            result = new Failure(th);
        }
        String str = (String) (result instanceof Failure ? null : result);
        if (str == null) {
            String lastPathSegment = folderUri.getLastPathSegment();
            if (lastPathSegment != null) {
                // A tree segment such as "primary:Download" gives "Download". A segment without
                // ':' is returned whole.
                return StringUtils.substringAfterLast(lastPathSegment, ':', lastPathSegment);
            }
            return null;
        }
        return str;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each branch clears its pending request before calling back, so a repeated or late result
        // for the same request is ignored. Results with no matching pending request do nothing.
        if (requestCode == 46) {
            ValuePair pair2 = this.pendingTreeRequest;
            if (pair2 != null) {
                String first = (String) pair2.first;
                Callback second = (Callback) pair2.second;
                this.pendingTreeRequest = null;
                Uri data2 = intent != null ? intent.getData() : null;
                // A cancelled picker (result other than RESULT_OK) or a missing URI reports null.
                if (resultCode != -1 || data2 == null) {
                    second.onResult(null);
                    return;
                } else {
                    // The save runs on its own thread, and the callback is handed to that task.
                    new Thread(new MediaSaveTask(this, first, data2, second, 1)).start();
                    return;
                }
            }
            return;
        }
        int i2 = 0;
        if (requestCode == 45) {
            ValuePair pair3 = this.pendingFolderRequest;
            if (pair3 != null) {
                String first = (String) pair3.first;
                Callback second = (Callback) pair3.second;
                this.pendingFolderRequest = null;
                Uri data3 = intent != null ? intent.getData() : null;
                if (resultCode != -1 || data3 == null) {
                    second.onResult(null);
                    return;
                }
                // Read access always; the "files" folder also needs write access.
                int takeFlags = (Equality.areEqual(first, "files") ? 2 : i2) | 1;
                try {
                    // A failed grant is ignored and the folder is still stored. getFolderUri will
                    // then report it as unset, because no persisted grant matches it.
                    getContentResolver().takePersistableUriPermission(data3, takeFlags);
                } catch (Throwable th) {
                }
                String string = getPrefs().getString("folder." + first, null);
                // Re-picking the current folder must not release its grant, so the old value is
                // dropped when it equals the new URI.
                if (string != null && string.equals(data3.toString())) {
                    string = null;
                }
                if (string != null) {
                    // Release the previous folder's grant only if no other folder key still uses it.
                    List list = ArrayUtil.asList(new String[]{"files", "photos"});
                    boolean usedElsewhere = false;
                    for (Object item : list) {
                        String str = (String) item;
                        if (!Equality.areEqual(str, first) && Equality.areEqual(getPrefs().getString("folder." + str, null), string)) {
                            usedElsewhere = true;
                            break;
                        }
                    }
                    if (!usedElsewhere) {
                        try {
                            // Flag 3 releases read and write together, covering either grant taken
                            // above.
                            getContentResolver().releasePersistableUriPermission(Uri.parse(string), 3);
                        } catch (Throwable th2) {
                        }
                    }
                }
                getPrefs().edit().putString("folder." + first, data3.toString()).apply();
                if (Equality.areEqual(first, "files")) {
                    // Only the "files" key also updates the shared-folder URI held by the object
                    // from DocumentFileSystem.getInstance.
                    DocumentFileSystem.getInstance(this).sharedFolderUri = data3;
                }
                second.onResult(getFolderName(first));
                return;
            }
            return;
        }
        if (requestCode == 44) {
            Callback callback = this.pendingFilesRequest;
            if (callback != null) {
                this.pendingFilesRequest = null;
                NameList newNameList = CameraUtil.newNameList();
                if (intent != null) {
                    // A multi-select result arrives as ClipData. A single pick arrives only in
                    // getData, which is used when the clip gave no URIs.
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        for (; i2 < itemCount; i2++) {
                            newNameList.add(clipData.getItemAt(i2).getUri());
                        }
                    }
                }
                if (newNameList.isEmpty() && intent != null) {
                    Uri data = intent.getData();
                    if (data != null) {
                        newNameList.add(data);
                    }
                }
                NameList snapshot = CameraUtil.snapshot(newNameList);
                // A cancelled result or an empty selection calls back with an empty list, so the
                // caller always gets an answer. The import runs on a separate thread.
                if (resultCode == -1 && !snapshot.isEmpty()) {
                    new Thread(new FileImportTask(this, snapshot, callback, 5)).start();
                    return;
                } else {
                    callback.onResult(EmptyLists.EMPTY);
                    return;
                }
            }
            return;
        }
        if (requestCode == 41) {
            ValuePair pair = this.pendingShareRequest;
            if (pair != null) {
                String first = (String) pair.first;
                Callback second = (Callback) pair.second;
                this.pendingShareRequest = null;
                if (resultCode != -1 || intent == null) {
                    second.onResult(Boolean.FALSE);
                } else {
                    Map map = ShareService.pendingProjections;
                    // The granted result code and intent are stored under the request key for the
                    // share service to pick up. The callback only reports whether that happened.
                    map.put(first, new ValuePair(Integer.valueOf(resultCode), intent));
                    second.onResult(Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        MimeTypes.instance = null;
        ConcurrentHashMap concurrentHashMap = ShareService.sessionArgs;
        ShareService.transferListener = null;
        // A copy of the keys is iterated because updateTextureForKey removes entries from
        // textureProducers during the loop.
        Iterator it = CollectionJoiner.toList(this.textureProducers.keySet()).iterator();
        while (it.hasNext()) {
            updateTextureForKey((String) it.next(), false);
        }
        EventReceiver eventReceiver = this.receiver;
        if (eventReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, so failures are
                // swallowed and the field is cleared anyway.
                unregisterReceiver(eventReceiver);
            } catch (Throwable th) {
            }
        }
        this.receiver = null;
        EventReceiver eventReceiver2 = this.otherReceiver;
        if (eventReceiver2 != null) {
            try {
                unregisterReceiver(eventReceiver2);
            } catch (Throwable th2) {
            }
        }
        this.otherReceiver = null;
        this.mainHandler.removeCallbacks(this.batteryPoller);
        ((RingtonePlayer) this.pluginHost.get()).detach();
        QrCameraScanner qrCameraScanner = this.server;
        if (qrCameraScanner != null) {
            qrCameraScanner.close();
        }
        Iterator it2 = this.activeSubscriptions.values().iterator();
        while (it2.hasNext()) {
            ((DisplaySession) it2.next()).stop();
        }
        this.activeSubscriptions.clear();
        // shutdown stops new tasks but lets already queued ones finish.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShareIntent(intent);
        if (Equality.areEqual(intent.getAction(), "android.hardware.usb.action.USB_ACCESSORY_ATTACHED")) {
            connectUsbAccessory(intent);
        }
        String stringExtra = intent.getStringExtra("app.obvatra.webcam");
        if (stringExtra != null) {
            SchedulerProvider schedulerProvider = this.channel;
            if (schedulerProvider != null) {
                schedulerProvider.send("openWebcam", stringExtra, null);
            }
        }
        String pairingLinkFrom = pairingLinkFrom(intent);
        if (pairingLinkFrom != null) {
            SchedulerProvider schedulerProvider2 = this.channel;
            if (schedulerProvider2 != null) {
                schedulerProvider2.send("link", pairingLinkFrom, null);
            } else {
                // With no channel yet, the link is kept for later delivery. A second link before
                // then replaces the first.
                this.pendingLink = pairingLinkFrom;
            }
        }
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        this.mainHandler.removeCallbacks(this.batteryPoller);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callback is removed before it runs, so each request code answers at most once.
        Callback remove = this.pendingPermissions.remove(Integer.valueOf(requestCode));
        if (remove != null) {
            // Granting any one requested permission counts as success, e.g. coarse location alone
            // for a fine-location request. An empty result array, from an interrupted request,
            // reports false.
            boolean z = false;
            int length = grantResults.length;
            int i2 = 0;
            while (true) {
                if (i2 >= length) {
                    break;
                }
                if (grantResults[i2] == 0) {
                    z = true;
                    break;
                }
                i2++;
            }
            remove.onResult(Boolean.valueOf(z));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // Removing before posting keeps a single polling chain when resume is called again without
        // a pause in between. onPause stops it.
        this.mainHandler.removeCallbacks(this.batteryPoller);
        this.mainHandler.post(this.batteryPoller);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Object systemService = getApplicationContext().getSystemService("wifi");
        // The multicast lock lets Wi-Fi deliver multicast packets while the activity is visible.
        WifiManager.MulticastLock createMulticastLock = ((WifiManager) systemService).createMulticastLock("obvatra");
        // Without reference counting, one release in onStop undoes any number of acquires.
        createMulticastLock.setReferenceCounted(false);
        createMulticastLock.acquire();
        this.multicastLock = createMulticastLock;
    }

    @Override
    public final void onStop() {
        WifiManager.MulticastLock multicastLock = this.multicastLock;
        if (multicastLock != null) {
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
        // A content URI with no resolvable type falls through to "missing", as does a path that is
        // not a regular file.
        if (path.startsWith("content://")) {
            Uri parse = Uri.parse(path);
            String type = getContentResolver().getType(parse);
            if (type != null) {
                Intent addFlags = new Intent("android.intent.action.VIEW").setDataAndType(parse, type).addFlags(1);
                try {
                    startActivity(Intent.createChooser(addFlags, null).addFlags(1));
                    return "done";
                } catch (ActivityNotFoundException unused) {
                    return "noApp";
                }
            }
        } else {
            File file = new File(path);
            if (file.isFile()) {
                // Canonical paths resolve ".." and symlinks before the received-folder prefix is
                // stripped, so the URI path is built from the real location.
                String canonicalPath = new File(getExternalFilesDir(null), "Received").getCanonicalPath();
                String canonicalPath2 = file.getCanonicalPath();
                String removePrefix = StringUtils.removePrefix(canonicalPath2, canonicalPath);
                // Drop leading '/' characters from the path relative to the received folder.
                int start = 0;
                while (start < removePrefix.length() && removePrefix.charAt(start) == '/') {
                    start++;
                }
                String relativePath = removePrefix.subSequence(start, removePrefix.length()).toString();
                Uri.Builder builder = new Uri.Builder().scheme("content");
                // The file is exposed through the app's own "<package>.files" authority, with path
                // segments joined by '/'. Read access is granted on both the view intent and the
                // chooser.
                Uri uri = builder.authority(getPackageName() + ".files")
                        .encodedPath("/".concat(CollectionJoiner.joinToString(StringUtils.split(relativePath, new char[]{'/'}), "/", null, null, new SegmentTransform(1), 30)))
                        .build();
                Intent addFlags2 = new Intent("android.intent.action.VIEW").setDataAndType(uri, MimeTypes.mimeTypeOf(file.getName())).addFlags(1);
                try {
                    startActivity(Intent.createChooser(addFlags2, null).addFlags(1));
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
        while (start <= end) {
            char charAt = url.charAt(!startFound ? start : end);
            boolean isSpace = Character.isWhitespace(charAt) || Character.isSpaceChar(charAt);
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
        Uri parse = Uri.parse(url.subSequence(start, end + 1).toString());
        String[] strArr = {"http", "https"};
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapFactory.mapCapacity(2));
        for (int i2 = 0; i2 < 2; i2++) {
            linkedHashSet.add(strArr[i2]);
        }
        String scheme = parse.getScheme();
        // The scheme is compared case-insensitively and only http and https are opened. BROWSABLE
        // limits the handlers to those that accept links from a browser.
        String lowerCase = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (linkedHashSet.contains(lowerCase)) {
            try {
                startActivity(new Intent("android.intent.action.VIEW", parse).addCategory("android.intent.category.BROWSABLE"));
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
            // API 33 and above read the accessory extra through the typed accessor. Older releases
            // use the untyped getParcelableExtra.
            if (Build.VERSION.SDK_INT >= 33) {
                usbAccessory = (UsbAccessory) ApiCompat.getAccessory(intent);
            } else {
                usbAccessory = (UsbAccessory) intent.getParcelableExtra("accessory");
            }
        } else {
            usbAccessory = null;
        }
        // Snapshot of the accessory state, compared after connecting to detect a change.
        AccessoryState stateBefore = AccessoryState.current();
        Integer connect;
        if (usbAccessory != null) {
            connect = BitmapStorage.connect(this, usbAccessory, new AccessoryOptions());
        } else {
            AccessoryOptions options = new AccessoryOptions();
            Object systemService = getSystemService("usb");
            // With no accessory in the intent, the first attached accessory whose manufacturer and
            // model are both "Obvatra" is used. A null list or no match returns null.
            UsbAccessory[] accessoryList = ((UsbManager) systemService).getAccessoryList();
            if (accessoryList != null) {
                int length = accessoryList.length;
                int i2 = 0;
                UsbAccessory matching;
                while (true) {
                    if (i2 >= length) {
                        matching = null;
                        break;
                    }
                    matching = accessoryList[i2];
                    if (Equality.areEqual(matching.getManufacturer(), "Obvatra") && Equality.areEqual(matching.getModel(), "Obvatra")) {
                        break;
                    }
                    i2++;
                }
                if (matching != null) {
                    connect = BitmapStorage.connect(this, matching, options);
                } else {
                    connect = null;
                }
            } else {
                connect = null;
            }
        }
        if (connect != null && AccessoryState.current() != stateBefore) {
            SchedulerProvider schedulerProvider = this.channel;
            if (schedulerProvider != null) {
                schedulerProvider.send("usbPort", connect, null);
            }
            if (!this.resumed) {
                try {
                    startActivity(new Intent(this, (Class<?>) MainActivity.class).addFlags(268566528));
                } catch (Throwable th) {
                }
            }
        }
        return connect;
    }

    public final SharedPreferences getPrefs() {
        return getSharedPreferences("obvatra", 0);
    }

    public final void requestPermission(int requestCode, Callback result, String permission) {
        String str;
        // A fine-location request is also satisfied by an existing coarse grant, and both are
        // asked for together.
        if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
            str = "android.permission.ACCESS_COARSE_LOCATION";
        } else {
            str = null;
        }
        if (checkSelfPermission(permission) == 0 || (str != null && checkSelfPermission(str) == 0)) {
            result.onResult(Boolean.TRUE);
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("permissions", 0);
        // The "permissions" preferences record that a permission was asked before. Asked before
        // with no rationale to show means the system will not show the dialog again, so app
        // settings are opened and false is reported.
        if (sharedPreferences.getBoolean(permission, false) && !shouldShowRequestPermissionRationale(permission)) {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null)));
            result.onResult(Boolean.FALSE);
            return;
        }
        sharedPreferences.edit().putBoolean(permission, true).apply();
        // An earlier request with the same code is answered false, so its caller does not wait
        // forever after being replaced.
        Callback previous = this.pendingPermissions.remove(Integer.valueOf(requestCode));
        if (previous != null) {
            previous.onResult(Boolean.FALSE);
        }
        this.pendingPermissions.put(Integer.valueOf(requestCode), result);
        String[] candidates = {permission, str};
        ArrayList<String> list = new ArrayList<>();
        for (int i2 = 0; i2 < 2; i2++) {
            String candidate = candidates[i2];
            if (candidate != null) {
                list.add(candidate);
            }
        }
        requestPermissions((String[]) list.toArray(new String[0]), requestCode);
    }

    public final void handleShareIntent(Intent intent) {
        Collection collection;
        if (Equality.areEqual(intent != null ? intent.getAction() : null, "app.obvatra.SHARED")) {
            // The intent is replaced with MAIN so that a later getIntent, for example after
            // recreation, does not deliver the same share twice.
            setIntent(new Intent("android.intent.action.MAIN"));
            String[] stringArrayExtra = intent.getStringArrayExtra("app.obvatra.files");
            if (stringArrayExtra == null || (collection = IntSets.toSet(stringArrayExtra)) == null) {
                collection = EmptyLists.EMPTY;
            }
            String stringExtra = intent.getStringExtra("app.obvatra.text");
            // Files take priority: when any are present, text in the same intent is ignored. Blank
            // text sends nothing. With no channel yet, the share is kept in pendingShare, and a
            // later share replaces it.
            if (!collection.isEmpty()) {
                Map<String, ? extends Object> singletonMap = Collections.singletonMap("files", new ArrayList<>(collection));
                SchedulerProvider schedulerProvider = this.channel;
                if (schedulerProvider != null) {
                    schedulerProvider.send("share", singletonMap, null);
                    return;
                } else {
                    this.pendingShare = singletonMap;
                    return;
                }
            }
            if (stringExtra == null || StringUtils.isBlank(stringExtra)) {
                return;
            }
            Map<String, ? extends Object> singletonMap2 = Collections.singletonMap("text", stringExtra);
            SchedulerProvider schedulerProvider2 = this.channel;
            if (schedulerProvider2 != null) {
                schedulerProvider2.send("share", singletonMap2, null);
            } else {
                this.pendingShare = singletonMap2;
            }
        }
    }

    /**
     * Enabling reuses an existing producer for the key and returns its id. Null is returned when
     * there is no camera session for the key, or when the engine or renderer is not attached yet.
     * Disabling, or a missing session, detaches the preview surface before releasing the producer.
     */
    public final Long updateTextureForKey(String key, boolean enable) {
        CameraController cameraController = (CameraController) ShareService.webRtcSessions.get(key);
        if (enable && cameraController != null) {
            TextureRegistry.SurfaceProducer existing = (TextureRegistry.SurfaceProducer) this.textureProducers.get(key);
            if (existing != null) {
                return Long.valueOf(existing.id());
            }
            EngineHolder engineHandle = this.flutterEngine;
            if (engineHandle != null) {
                e renderer = engineHandle.renderer;
                if (renderer != null) {
                    TextureRegistry.SurfaceProducer producer = renderer.c(1);
                    // The producer is sized to the camera preview before its surface is handed to
                    // the controller.
                    producer.setSize(cameraController.previewSize.getWidth(), cameraController.previewSize.getHeight());
                    producer.setCallback(new ProducerCallback(cameraController, producer, 16, false));
                    cameraController.setPreviewSurface(producer.getSurface());
                    this.textureProducers.put(key, producer);
                    return Long.valueOf(producer.id());
                }
            }
        } else {
            if (cameraController != null) {
                cameraController.setPreviewSurface(null);
            }
            TextureRegistry.SurfaceProducer remove = (TextureRegistry.SurfaceProducer) this.textureProducers.remove(key);
            if (remove != null) {
                remove.release();
            }
        }
        return null;
    }
}
