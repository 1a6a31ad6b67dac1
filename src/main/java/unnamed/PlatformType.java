/*
 * Platform kinds, each carrying a fixed integer code that getCode returns.
 */
package unnamed;

public enum PlatformType implements CodeEnum {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int code;

    private PlatformType(int code) {
        this.code = code;
    }

    @Override
    public final int getCode() {
        return code;
    }
}
