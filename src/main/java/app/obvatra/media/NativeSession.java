/*
 * Singleton bridge to native calls keyed by a session string; the obvatra_bridge library loads
 * when the class initializes.
 */
package app.obvatra.media;

public final class NativeSession {

    public static final NativeSession INSTANCE = new NativeSession();

    public native void cameraState(String session, String fields);

    public native byte[] read(String session);

    public native boolean write(String session, byte[] bytes);

    public native void finish(String session);

    static {
        System.loadLibrary("obvatra_bridge");
    }
}
