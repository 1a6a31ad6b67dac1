/*
 * Hands a configured capture session to its owner, which keeps it in captureSession and starts
 * sending requests on it; a failed setup is reported only for the controller kind.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Kind 0 serves a CameraController, any other kind a QrCameraScanner. A session that is ready
 * after its owner was released is closed at once.
 */
public final class SessionCallback extends CameraCaptureSession.StateCallback {
    public final int kind;
    public final Object target;

    public SessionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        if (kind == 0) {
            CameraController camera = (CameraController) target;
            if (camera.released) {
                session.close();
                return;
            }
            camera.captureSession = session;
            // Passing false starts no focus run; the controller's current settings are just
            // applied to the new session.
            camera.applyControls(false);
        } else {
            QrCameraScanner scanner = (QrCameraScanner) target;
            if (scanner.closed) {
                session.close();
                return;
            }
            scanner.captureSession = session;
            scanner.startPreview();
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        // A failure on the scanner kind is ignored; the controller's sink hears that the camera is
        // lost.
        if (kind == 0) ((CameraController) target).frameSink.onCameraLost();
    }
}
