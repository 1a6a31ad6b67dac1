package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held and tells the camera session each quarter turn, on the camera's
 * handler.
 */
public final class OrientationSensor extends OrientationEventListener {
    public final CameraController camera;

    public OrientationSensor(CameraController camera, Context context) {
        super(context);
        this.camera = camera;
    }

    @Override
    public final void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) return;
        // Rounded to the nearest quarter turn: 44 gives 0, 46 gives 90 and 350 gives 0.
        int rounded = (degrees + 45) / 90 % 4 * 90;
        if (rounded != camera.deviceOrientation) camera.handler.post(new DispatchTask(camera, rounded, 1));
    }
}
