/*
 * Relays datagrams between a UDP socket and a USB byte stream held by UsbBridge, with one instance
 * per direction. On the stream each datagram is a 2-byte big-endian length followed by its bytes.
 * Both directions share the bridge's socket, closed flag and peerAddress: the UDP side records the
 * sender, the USB side sends to it, and either side closes the bridge when it stops.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public final class UsbRelayPump implements Runnable{
    public final int direction;
    public final UsbBridge bridge;
    public UsbRelayPump(UsbBridge bridge, int direction) {
        this.direction = direction;
        this.bridge = bridge;
    }

    // RELAY UDP <-> USB stream
    @Override
    public final void run() {
        switch (direction) {
            // UDP -> USB
            case 0: {
                // 65535 bytes holds the largest datagram length the 2-byte prefix can express.
                byte[] buf = new byte[65535];
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 14);
                try {
                    while (!bridge.closed) {
                        pkt.setData(buf);
                        bridge.socket.receive(pkt);                                 // block for first datagram
                        bridge.peerAddress = pkt.getSocketAddress();            // remember the sender

                        bos.reset();
                        int n = pkt.getLength();
                        // A 300-byte datagram gets the prefix bytes 0x01 0x2C before its data.
                        bos.write(n >>> 8);
                        bos.write(n & 0xFF);                                // 2-byte length prefix
                        bos.write(pkt.getData(), pkt.getOffset(), n);

                        // ── 2. soak up any more queued datagrams right now ──────
                        // 1 ms timeout so draining never blocks
                        bridge.socket.setSoTimeout(1);
                        try {
                            while (bos.size() < 1 << 15) {           // stop batching once the frame reaches 32 KiB
                                pkt.setData(buf);

                                // The size check runs before each receive, so one last datagram
                                // can carry the frame past 32 KiB; drained datagrams do not update
                                // peerAddress.
                                bridge.socket.receive(pkt);
                                n = pkt.getLength();
                                bos.write(n >>> 8);
                                bos.write(n & 0xFF);
                                bos.write(pkt.getData(), pkt.getOffset(), n);
                            }
                        } catch (SocketTimeoutException ignore) {
                            /* queue drained or 1 ms elapsed */
                        } finally {
                            bridge.socket.setSoTimeout(0);   // back to fully blocking
                        }

                        // ── 3. ship whole frame over USB in one write() ─────────
                        bridge.output.write(bos.toByteArray());
                    }
                } catch (Exception ex) {
                    // Once closed is set, an exception from the socket or stream ends the loop
                    // without logging; either way the bridge is closed.
                    if (!bridge.closed) Log.i("obvatra", "usb cable: out ended (" + ex + ")");
                }
                bridge.close();
                break;
            }
            // USB -> UDP
            default: {
                byte[] buf = new byte[65535];
                try {
                    while (!bridge.closed) {
                        // Reads a big-endian unsigned length, 0 through 65535, then exactly that
                        // many bytes.
                        int n = bridge.input.readUnsignedShort();
                        bridge.input.readFully(buf, 0, n);
                        SocketAddress peer = bridge.peerAddress;
                        // Frames arriving before any datagram has set a peer are dropped, and
                        // reading continues.
                        if (peer == null) continue;
                        bridge.socket.send(new DatagramPacket(buf, n, peer));
                    }
                } catch (Exception ex) {
                    if (!bridge.closed) Log.i("obvatra", "usb cable: in ended (" + ex + ")");
                }
                bridge.close();
            }
        }
    }
}
