/*
 * Routes camera device callbacks either to a CameraController (kind 0) or, for any other kind, to
 * a QR scanner. For the controller it stores an opened device and rebuilds its capture session,
 * and reports loss only for the device it currently holds. For the scanner it closes failed or
 * disconnected devices itself, sends a localized error on failure, and opens a session with a
 * preview output and an image-reader output.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import app.obvatra.mg.R;

import java.util.Arrays;
import java.util.Locale;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final int kind;
    public final Object target;

    public CameraStateCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onDisconnected(CameraDevice cameraDevice) {
        // getClass() throws NullPointerException on a null device before any branch runs.
        cameraDevice.getClass();
        switch (kind) {
            case 0:
                CameraController cameraController = (CameraController) target;
                // A callback for a device that is no longer the controller's current one is
                // ignored.
                if (Equality.areEqual(cameraController.cameraDevice, cameraDevice)) {
                    cameraController.frameSink.onCameraLost();
                    return;
                }
                return;
            default:
                cameraDevice.close();
                return;
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onError(CameraDevice cameraDevice, int error) {
        cameraDevice.getClass();
        switch (kind) {
            case 0:
                CameraController cameraController = (CameraController) target;
                // A null current device also counts, so an error raised before onOpened stored any
                // device is still reported.
                if (Equality.areEqual(cameraController.cameraDevice, cameraDevice) || cameraController.cameraDevice == null) {
                    cameraController.frameSink.onCameraLost();
                    return;
                }
                return;
            default:
                cameraDevice.close();
                QrCameraScanner qrCameraScanner = (QrCameraScanner) target;
                EventChannel eventChannel = qrCameraScanner.errorSink;
                Context context = qrCameraScanner.context;
                // Uses the in-app language override when one is saved.
                String language = context.getSharedPreferences("obvatra", Context.MODE_PRIVATE).getString("app.language", null);
                Resources resources;
                if (language == null) {
                    resources = context.getResources();
                } else {
                    Configuration configuration = new Configuration(context.getResources().getConfiguration());
                    configuration.setLocale(Locale.forLanguageTag(language));
                    resources = context.createConfigurationContext(configuration).getResources();
                }
                String message = resources.getString(R.string.camera_unavailable, Arrays.copyOf(new Object[0], 0));
                message.getClass();
                eventChannel.sendError(message);
                return;
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onOpened(CameraDevice cameraDevice) {
        try {
            cameraDevice.getClass();
            switch (kind) {
                case 0:
                    CameraController cameraController = (CameraController) target;
                    // If the controller was released while the device was opening, the device is
                    // closed at once instead of being kept.
                    if (cameraController.released) {
                        cameraDevice.close();
                        return;
                    } else {
                        cameraController.cameraDevice = cameraDevice;
                        cameraController.recreateSession();
                        return;
                    }
                default:
                    QrCameraScanner qrCameraScanner = (QrCameraScanner) target;
                    if (qrCameraScanner.closed) {
                        cameraDevice.close();
                        return;
                    }
                    qrCameraScanner.cameraDevice = cameraDevice;
                    Surface[] outputs = new Surface[2];
                    Surface previewSurface = qrCameraScanner.surfaceProducer.getSurface();
                    // getClass() on each surface fails fast with NullPointerException if either
                    // producer has no surface.
                    previewSurface.getClass();
                    outputs[0] = previewSurface;
                    Surface readerSurface = qrCameraScanner.imageReader.getSurface();
                    readerSurface.getClass();
                    outputs[1] = readerSurface;
                    // The session lists the preview surface first and the image reader surface
                    // second, and its callbacks run on scannerHandler.
                    cameraDevice.createCaptureSession(ArrayUtil.asList(outputs), new SessionCallback(1, qrCameraScanner), qrCameraScanner.scannerHandler);
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
