/*
 * Singleton bridge whose file methods are native, with the obvatra_bridge library loaded when the
 * class initializes.
 */
package app.obvatra.files;

public final class NativeFiles {

    public static final NativeFiles INSTANCE = new NativeFiles();

    public native String next();

    public native byte[] body(long id);

    public native void reply(long id, String name, byte[] bytes);

    public native void sharing(boolean enabled);

    static {
        System.loadLibrary("obvatra_bridge");
    }
}
