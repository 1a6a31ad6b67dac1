package unnamed;

import java.net.InetAddress;

/**
 * Where BitmapStorage.connect opens the relay's UDP socket: on this machine's loopback only, on a
 * free port unless port names one.
 */
public final class AccessoryOptions {
    public InetAddress address = InetAddress.getLoopbackAddress();
    public int port;
}
