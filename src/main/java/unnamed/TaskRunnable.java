package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import app.obvatra.MainActivity;
import app.obvatra.media.NativeSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class for several small tasks; kind picks the task and what target and payload are.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    public TaskRunnable(int kind, Object target) {
        this(kind, target, null);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: // the controls JSON (payload) for the CameraController (target), on its handler
                try {
                    applyCameraControls((CameraController) target, (JSONObject) payload);
                } catch (Exception e) {
                    Log.w("obvatra", "camera controls not applied", e);
                }
                return;
            case 7: // the preview Surface (payload), or null, for the PreviewRenderer (target)
                ((PreviewRenderer) target).setPreviewSurface((Surface) payload);
                return;
            case 9: {
                // Every request that still has stored events is handed to the upload scheduler.
                TaskRunner runner = (TaskRunner) target;
                for (EventRequest request : runner.store.loadRequests()) {
                    runner.scheduler.schedule(request);
                }
                break;
            }
            case 11: // displayInput: the input frames (payload) go to the computer on the session (target)
                NativeSession.INSTANCE.write((String) target, (byte[]) payload);
                return;
            case 15: {
                // The ShareTarget (target) copies the shared files (payload) in, then hands their
                // paths to the main screen as a share and finishes.
                Activity share = (Activity) target;
                String[] files = FileImportTask.importFiles(share, (List<?>) payload).toArray(new String[0]);
                share.runOnUiThread(() -> {
                    share.startActivity(new Intent(share, MainActivity.class).setAction("app.obvatra.SHARED")
                            .putExtra("app.obvatra.files", files).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    share.finish();
                });
                return;
            }
            default:
                // Kinds 10 and 14 hand the value to the callback.
                ((Callback) target).onResult(payload);
        }
    }

    /**
     * Applies a controls JSON to a camera session. Its keys are those of toJson: lens (an id) or
     * facing (its main lens), zoom, focus, focus_distance, focus_point ([x, y] on the preview, or
     * null), exposure, exposure_lock, white_balance, white_balance_lock, torch, stabilization,
     * orientation, quality, fps and width. Only what toJson offers is taken: 60 fps where the
     * camera reaches it and 1920x1080 where it has such a size at that rate, else 30 fps and
     * 1280x720. Values past the camera's limits are brought within them.
     */
    private static void applyCameraControls(CameraController camera, JSONObject controls) throws Exception {
        if (camera.released) return;
        String lensId = controls.optString("lens", null);
        String facing = controls.optString("facing", null);
        CameraLens lens = null;
        for (CameraLens candidate : camera.lenses) {
            boolean wanted = lensId != null ? candidate.id.equals(lensId) : candidate.facing.equals(facing);
            if (wanted && (lens == null || candidate.main && !lens.main)) lens = candidate;
        }
        boolean switchLens = lens != null && lens != camera.currentLens;
        if (switchLens) {
            new ControlRunnable(camera, 1).run();
            camera.currentLens = lens;
            camera.characteristics = camera.cameraManager.getCameraCharacteristics(lens.id);
            // A point on the other camera's image means nothing on this one.
            camera.focusPoint = null;
        }
        if (controls.has("zoom")) camera.zoomRatio = (float) controls.getDouble("zoom");
        if (controls.has("focus")) camera.focusMode = controls.getString("focus");
        if (controls.has("focus_distance")) camera.focusDistance = Equality.coerceFloat((float) controls.getDouble("focus_distance"), 0f, 1f);
        JSONArray point = controls.optJSONArray("focus_point");
        if (controls.has("focus_point")) camera.focusPoint = point == null ? null : new ValuePair((float) point.getDouble(0), (float) point.getDouble(1));
        if (controls.has("exposure")) camera.exposureCompensation = controls.getInt("exposure");
        if (controls.has("exposure_lock")) camera.exposureLocked = controls.getBoolean("exposure_lock");
        if (controls.has("white_balance")) camera.whiteBalanceMode = controls.getString("white_balance");
        if (controls.has("white_balance_lock")) camera.whiteBalanceLocked = controls.getBoolean("white_balance_lock");
        if (controls.has("torch")) camera.flashEnabled = controls.getBoolean("torch");
        if (controls.has("stabilization")) camera.stabilizationEnabled = controls.getBoolean("stabilization");
        if (controls.has("orientation")) camera.orientationMode = controls.getString("orientation");
        int oldRate = camera.frameRate;
        Size oldSize = camera.previewSize;
        String oldQuality = camera.quality;
        if (controls.has("quality")) camera.quality = controls.getString("quality");
        int fps = controls.has("fps") ? controls.getInt("fps") : oldRate;
        int width = controls.has("width") ? controls.getInt("width") : oldSize.getWidth();
        camera.frameRate = fps >= 60 && camera.supportsHighFps() ? 60 : 30;
        // hasWideVideoSize looks at the new frame rate.
        camera.previewSize = width >= 1920 && camera.hasWideVideoSize() ? CameraController.FULL_HD_SIZE : CameraController.HD_SIZE;
        camera.updateControlRanges();
        camera.updateRotation();
        boolean resized = camera.frameRate != oldRate || !camera.previewSize.equals(oldSize);
        // The bitrate follows the quality, the frame rate and the size.
        if (resized || !camera.quality.equals(oldQuality)) camera.restartEncoder();
        if (switchLens) camera.cameraManager.openCamera(lens.id, new CameraStateCallback(0, camera), camera.handler);
        else if (resized) camera.recreateSession();
        // A new focus point starts one focus run.
        else camera.applyControls(point != null);
    }
}
