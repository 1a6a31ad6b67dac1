package unnamed;

import app.obvatra.MainActivity;

import io.flutter.view.TextureRegistry;

/**
 * Told when a display session's texture surface can be drawn into again or must be let go; the
 * session's player then decodes onto the new surface or drops its decoder. A session that is no
 * longer registered (stopped, or not yet put in the map) is left alone.
 */
public final class SessionListener implements TextureRegistry.SurfaceProducer.Callback {
    public final MainActivity activity;
    public final String session;

    public SessionListener(MainActivity activity, String session) {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onSurfaceAvailable() {
        DisplaySession display = (DisplaySession) activity.displaySessions.get(session);
        if (display != null) display.player.attach(display.texture.getSurface());
    }

    @Override
    public final void onSurfaceCleanup() {
        DisplaySession display = (DisplaySession) activity.displaySessions.get(session);
        if (display != null) display.player.attach(null);
    }
}
