/*
 * Enumerates message kinds, each carrying a fixed integer code from 0 to 3 that getCode returns.
 */
package unnamed;

public enum MessageType implements CodeEnum {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }

    @Override
    public final int getCode() {
        return code;
    }
}
