/*
 * Covers the usbPort channel method and UsbBridge, which relays UDP datagrams to and from a USB
 * accessory stream. The first test launches MainActivity, checks the manifest's accessory filter,
 * and attaches a fake accessory backed by a FIFO, so that framed data written to it comes back. A
 * datagram sent to the relay's port must therefore return to its sender. It then delivers an
 * attach intent while the activity is paused. The second test drives UsbBridge directly over
 * pipes, checking the two-byte length framing in both directions and that a failing or ending
 * accessory stream closes the bridge and its socket.
 */
package unnamed;

import static app.obvatra.Dart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import app.obvatra.Dart;
import app.obvatra.MainActivity;
import app.obvatra.mg.R;
import io.flutter.embedding.engine.dart.DartSide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The channel method usbPort and the USB accessory relay. */
@RunWith(RobolectricTestRunner.class)
public class UsbRelayTest {

    @Test
    public void usbPortOpensTheObvatraAccessoryAndRelaysThroughIt() throws Exception {
        // A controller is kept so the test can pause the activity and deliver a new intent later.
        ActivityController<MainActivity> controller = Dart.launch(null);
        MainActivity activity = controller.get();
        DartSide dart = activity.flutterEngine.engineBridge;
        // With no accessory attached, usbPort answers null.
        assertNull(Dart.call(activity, "usbPort").value);
        ActivityInfo declared = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        // The activity's meta-data under the attach action points at the accessory filter
        // resource.
        assertEquals(R.xml.accessory_filter, declared.metaData.getInt(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        UsbAccessory accessory = new UsbAccessory("Obvatra", "Obvatra", "cable", "1", null, (String) null);
        shadowOf(activity.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        // Robolectric opens this file as the accessory; as a FIFO its stream stays open and what
        // the relay writes to it comes back, as if the computer echoed each frame.
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
        // mkfifo must exist on the host and succeed; otherwise the test fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", file.toString()).start().waitFor());
        // The port is both answered and pushed to Dart as a usbPort message.
        Object port = Dart.call(activity, "usbPort").value;
        assertTrue((Integer) port > 0);
        assertEquals(Collections.singletonList(port), dart.sentArguments("usbPort"));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port.
        DatagramSocket peer = new DatagramSocket(new InetSocketAddress(loopback, 0));
        // The five-second timeout makes a lost echo fail the receive instead of hanging the test.
        peer.setSoTimeout(5000);
        peer.send(new DatagramPacket(new byte[]{7, 5}, 2, loopback, (Integer) port));
        DatagramPacket back = new DatagramPacket(new byte[16], 16);
        peer.receive(back);
        // The datagram went out as a frame, came back through the FIFO, and was unframed and
        // returned to the sender's address.
        assertArrayEquals(new byte[]{7, 5}, Arrays.copyOf(back.getData(), back.getLength()));
        peer.close();
        // Closing the bridge also clears the server's single instance.
        UsbServer.instance.bridge.close();
        assertNull(UsbServer.instance);

        // Attached while the app is away: the new relay's port reaches Dart and the app comes back.
        controller.pause();
        // An attach intent arriving while paused starts a new relay.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        // The new relay's port is sent to Dart after the first one.
        assertEquals(Arrays.asList(port, UsbServer.instance.serverSocket.getLocalPort()), dart.sentArguments("usbPort"));
        // The activity starts itself again to come back to the front.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Closed so the relay does not outlive the test.
        UsbServer.instance.bridge.close();
    }

    @Test
    public void relayCarriesDatagramsAndFramesUntilTheAccessoryStops() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        PipedOutputStream accessoryWrites = new PipedOutputStream();
        // 64 KiB pipes hold whole frames without blocking the bridge's writer.
        PipedInputStream accessoryReads = new PipedInputStream(1 << 16);
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        // The arguments are the socket, the stream from the accessory, the stream to the
        // accessory, and null as the last argument.
        UsbBridge bridge = new UsbBridge(socket, new PipedInputStream(accessoryWrites, 1 << 16), new PipedOutputStream(accessoryReads), null);
        bridge.start();
        DatagramSocket peer = new DatagramSocket(new InetSocketAddress(loopback, 0));
        peer.setSoTimeout(5000);

        peer.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, socket.getLocalSocketAddress()));
        DataInputStream frames = new DataInputStream(accessoryReads);
        byte[] frame = new byte[5];
        frames.readFully(frame);
        // A 3-byte datagram becomes the frame 0, 3, 1, 2, 3: a two-byte big-endian length, then
        // the payload.
        assertArrayEquals(new byte[]{0, 3, 1, 2, 3}, frame);

        // Length 2, then 9 and 8, which the bridge sends back to the peer as a datagram.
        accessoryWrites.write(new byte[]{0, 2, 9, 8});
        accessoryWrites.flush();
        DatagramPacket back = new DatagramPacket(new byte[16], 16);
        peer.receive(back);
        assertArrayEquals(new byte[]{9, 8}, Arrays.copyOf(back.getData(), back.getLength()));

        // With the reading end closed, the bridge's next write to the accessory fails, and that
        // failure should close the bridge and its socket.
        accessoryReads.close();
        peer.send(new DatagramPacket(new byte[]{4}, 1, socket.getLocalSocketAddress()));
        waitFor(() -> bridge.closed && socket.isClosed());
        accessoryWrites.close();
        peer.close();

        // An accessory stream that ends closes the relay too.
        UsbBridge ended = new UsbBridge(new DatagramSocket(new InetSocketAddress(loopback, 0)), new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), null);
        // An empty stream ends at once, which must close the relay just like a write failure.
        ended.start();
        waitFor(() -> ended.closed && ended.socket.isClosed());
    }
}
