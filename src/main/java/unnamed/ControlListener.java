package unnamed;

import app.obvatra.media.NativeSession;

import org.json.JSONObject;

/**
 * Told the camera's state each time controls are applied. Kind 1 hands it to the computer side of
 * the sharing session.
 */
public final class ControlListener {
    public final String session;
    public final int kind;

    public ControlListener(String session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    public final void onStateChanged(JSONObject state) {
        NativeSession.INSTANCE.cameraState(session, state.toString());
    }
}
