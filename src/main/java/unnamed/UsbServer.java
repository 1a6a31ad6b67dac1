package unnamed;

import java.net.DatagramSocket;

/**
 * The running USB relay: its UDP socket, whose port usbPort answers, and its bridge. The bridge
 * clears instance when it closes.
 */
public final class UsbServer extends AccessoryState {
    public static volatile UsbServer instance;

    public final DatagramSocket serverSocket;
    public final UsbBridge bridge;

    public UsbServer(DatagramSocket serverSocket, UsbBridge bridge) {
        this.serverSocket = serverSocket;
        this.bridge = bridge;
    }
}
