package unnamed;

import app.obvatra.media.NativeSession;

import io.flutter.view.TextureRegistry;

/**
 * A display session: the computer's screen shown on a Flutter texture. The player starts on the
 * texture's surface when the session is made, and the listener follows the surface when the
 * engine makes it anew or takes it away.
 */
public final class DisplaySession {
    public final String session;
    public final TextureRegistry.SurfaceProducer texture;
    public final SessionListener listener;
    public final FrameSink player;

    public DisplaySession(String session, TextureRegistry.SurfaceProducer texture, SessionListener listener, FrameSink player) {
        this.session = session;
        this.texture = texture;
        this.listener = listener;
        this.player = player;
        texture.setCallback(listener);
        player.play(texture);
    }

    /** Stops the player, lets the texture go and tells the native side the session is over. */
    public final void stop() {
        player.stopPlaying();
        texture.setCallback(null);
        texture.release();
        NativeSession.INSTANCE.finish(session);
    }
}
