package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.SystemClock;
import android.util.Log;

import app.obvatra.media.NativeSession;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 0 runs on the camera session's control thread: each message the computer sends is a
 * controls JSON, applied on the camera's handler, until the session is released. Kind 1 runs on
 * the camera's handler and closes the capture session and the camera.
 */
public final class ControlRunnable implements Runnable {
    public final CameraController camera;
    public final int kind;

    public ControlRunnable(CameraController camera, int kind) {
        this.camera = camera;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            while (!camera.released) {
                byte[] message = NativeSession.INSTANCE.read(camera.tag);
                // Nothing sent yet: read again shortly.
                if (message == null) {
                    SystemClock.sleep(20);
                    continue;
                }
                try {
                    camera.handler.post(new TaskRunnable(0, camera, new JSONObject(new String(message, StandardCharsets.UTF_8))));
                } catch (JSONException e) {
                    Log.w("obvatra", "camera controls not understood", e);
                }
            }
            return;
        }
        CameraCaptureSession session = camera.captureSession;
        camera.captureSession = null;
        if (session != null) session.close();
        CameraDevice device = camera.cameraDevice;
        camera.cameraDevice = null;
        if (device != null) device.close();
    }
}
