package unnamed;

/**
 * The USB relay as connectUsbAccessory sees it: NONE, or the running UsbServer. A different state
 * after connecting means that a new relay was started.
 */
public class AccessoryState {
    public static final AccessoryState NONE = new AccessoryState();

    public static AccessoryState current() {
        UsbServer server = UsbServer.instance;
        return server != null ? server : NONE;
    }
}
