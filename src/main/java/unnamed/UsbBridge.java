package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.SocketAddress;

/**
 * Joins a USB accessory's streams and a UDP socket; the two UsbRelayPump directions move the data.
 * Frames on the accessory side are a 2-byte big-endian length and that many bytes.
 */
public final class UsbBridge {
    public final DatagramSocket socket;
    public final DataInputStream input;
    public final OutputStream output;
    public final Closeable accessory;
    /** The last UDP sender, to which frames from the accessory go. */
    public volatile SocketAddress peerAddress;
    public volatile boolean closed;

    public UsbBridge(DatagramSocket socket, InputStream input, OutputStream output, Closeable accessory) {
        this.socket = socket;
        this.input = new DataInputStream(input);
        this.output = output;
        this.accessory = accessory;
    }

    /** Runs each direction on its own thread. */
    public final void start() {
        for (int direction = 0; direction < 2; direction++) {
            Thread thread = new Thread(new UsbRelayPump(this, direction), "usb cable " + direction);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Closes both sides once, which ends both directions, and forgets the relay. */
    public final void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        UsbServer server = UsbServer.instance;
        if (server != null && server.bridge == this) UsbServer.instance = null;
        socket.close();
        for (Closeable closeable : new Closeable[]{input, output, accessory}) {
            try {
                if (closeable != null) closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
