package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.obvatra.media.ShareService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers of several parts of the app.
 */
public final class BitmapStorage {
    private BitmapStorage() {
    }

    /** A string in the language chosen in the app, else in the system's. */
    public static String getString(Context context, int resId) {
        return AppHelpers.localizedString(context, resId);
    }

    /**
     * The saved device pictures: each JPEG in the pictures folder by its name without ".jpg" (the
     * letters and digits of the device name, see getFile), mapped to its path. Partly written
     * ".tmp" files are left out.
     */
    public static Map<String, String> pictures(Context context) {
        LinkedHashMap<String, String> found = new LinkedHashMap<>();
        File[] files = new File(context.getFilesDir(), "pictures").listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".jpg")) {
                    found.put(name.substring(0, name.length() - 4), file.getPath());
                }
            }
        }
        return found;
    }

    /** Decodes the image at uri. A stream that holds no image is an error, as is a missing one. */
    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            return bitmap;
        } finally {
            input.close();
        }
    }

    /**
     * The JPEG file of a device's picture, in the pictures folder that removePicture deletes from:
     * only the letters and digits of the device name form the file name, "ab:12-cd" gives
     * "ab12cd.jpg".
     */
    public static File getFile(Context context, String device) {
        File folder = new File(context.getFilesDir(), "pictures");
        folder.mkdirs();
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < device.length(); i++) {
            char ch = device.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                name.append(ch);
            }
        }
        return new File(folder, name + ".jpg");
    }

    /**
     * Starts ShareService in the foreground with a sharing session of the kind ("screen",
     * "control", "microphone" or "camera") for the peer, named and by id.
     */
    public static void startShare(Context context, String session, String kind, String peer, String peerId) {
        Intent intent = new Intent(context, ShareService.class).setAction("app.obvatra.START_SHARE")
                .putExtra("session", session).putExtra("kind", kind).putExtra("peer", peer).putExtra("peer_id", peerId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Opens the USB accessory and relays it to a UDP socket on this machine's loopback through a
     * UsbBridge, recorded as UsbServer.instance. Answers the relay's port (the running relay's
     * when there is one), or null when the accessory or the socket can't be opened.
     */
    public static Integer connect(Context context, UsbAccessory accessory, AccessoryOptions options) {
        UsbServer running = UsbServer.instance;
        if (running != null) return running.serverSocket.getLocalPort();
        ParcelFileDescriptor descriptor = ((UsbManager) context.getSystemService("usb")).openAccessory(accessory);
        if (descriptor == null) return null;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(options.address, options.port));
        } catch (IOException e) {
            Log.w("obvatra", "usb cable: no socket", e);
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        FileDescriptor fd = descriptor.getFileDescriptor();
        UsbBridge bridge = new UsbBridge(socket, new FileInputStream(fd), new FileOutputStream(fd), descriptor);
        UsbServer.instance = new UsbServer(socket, bridge);
        int port = socket.getLocalPort();
        bridge.start();
        return port;
    }

    /** first plus second, copyable thread context elements copied or merged (CoroutineSupport.combineContexts). */
    public static ExecutionContext mergeContexts(ExecutionContext first, ExecutionContext second, boolean isNewCoroutine) {
        return new ExecutionContext(CoroutineSupport.combineContexts(first.context, second.context, isNewCoroutine));
    }
}
