/*
 * Runs one camera2 camera as the video source of a live stream. The constructor finds the front
 * and back cameras and turns each into a lens whose zoom factor is relative to the first camera
 * found for its facing. It then opens the back main lens, or else the first lens, and routes its
 * frames through a PreviewRenderer into an H264Encoder built with the tag and FrameSink. User
 * settings kept in mutable fields (zoom, exposure, focus, white balance, torch, stabilization,
 * fps, quality, orientation) become a repeating capture request in buildRequest, which
 * applyControls submits before reporting toJson to the ControlListener. Camera calls go through a
 * dedicated handler thread, renderer work is posted to the renderer's handler and awaited with 500
 * ms latches, and recreateSession and restartEncoder rebuild the session or encoder after settings
 * change.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import app.obvatra.media.ShareService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * stop is the Controllable entry point for teardown; the other public methods read and write the
 * setting fields directly, and buildRequest reads those fields each time it is called.
 */
public final class CameraController implements Controllable {

    /**
     * Label handed to every H264Encoder this class creates, both in the constructor and in
     * restartEncoder.
     */
    public final String tag;
    public final FrameSink frameSink;
    public final Handler handler;
    public final HandlerThread handlerThread;
    public final CameraManager cameraManager;
    public final PreviewRenderer renderer;
    public H264Encoder encoder;
    public final OrientationSensor orientationSensor;
    public final ShareService shareService;
    /**
     * Size of the rendered and encoded output, starting at HD_SIZE; bitrateFor, the encoder
     * dimensions and the sensor-rectangle fallback all read it.
     */
    public volatile Size previewSize;
    /**
     * Read once into a local before use, so a concurrent change cannot null it between the check
     * and the call.
     */
    public volatile ControlListener controlListener;
    /**
     * Set by stop; setPreviewSurface checks it so no renderer work is posted after teardown
     * begins.
     */
    public volatile boolean released;
    /**
     * Characteristics of currentLens; rotation, zoom, AF, AWB, stabilization and every capability
     * report read from this object.
     */
    public CameraCharacteristics characteristics;
    /**
     * Null until the camera is open; buildRequest returns null while it is null, and
     * recreateSession returns early.
     */
    public CameraDevice cameraDevice;
    /**
     * Null until a session exists; applyControls does nothing, not even notify the listener, while
     * it is null.
     */
    public CameraCaptureSession captureSession;
    /**
     * Sensor output size picked by CameraUtil.selectCameraSize from the frame rate and
     * previewSize; recreateSession recomputes it, and focus mapping uses its aspect ratio.
     */
    public Size cameraSize;
    /**
     * Lenses grouped by facing, in the order each facing was first found, with cameras in
     * discovery order within a group.
     */
    public final ArrayList<CameraLens> lenses;
    public CameraLens currentLens;
    /**
     * Target zoom; updateControlRanges clamps it to zoomRange() of the current lens.
     */
    public float zoomRatio = 1f;
    /**
     * Exposure compensation in the camera's AE steps, clamped by updateControlRanges to the
     * reported range.
     */
    public int exposureCompensation;
    public boolean exposureLocked;
    public boolean whiteBalanceLocked;
    /**
     * buildRequest understands "manual", "point" and anything else, which it treats as continuous
     * autofocus when the camera has AF.
     */
    public String focusMode = "auto";
    public String whiteBalanceMode = "auto";
    public int deviceOrientation;
    public boolean flashEnabled;
    public boolean stabilizationEnabled = true;
    /**
     * bitrateFor recognises "saver" and "high"; any other value, including this default, gets the
     * 4 Mbps base.
     */
    public String quality = "standard";
    public int frameRate = 30;
    /**
     * Tap point in preview coordinates, first as x and second as y, where 0.5 is the centre and
     * 0..1 spans the output frame.
     */
    public ValuePair focusPoint;
    /**
     * Fraction of the lens's minimum focus distance in diopters; 0 means focus at infinity and 1
     * the closest focus.
     */
    public float focusDistance;
    /**
     * "portrait" selects the portrait branch of updateRotation; any other value keeps a landscape
     * rotation.
     */
    public String orientationMode = "landscape";
    /**
     * Last rotation whose total was a multiple of 180; starts at 0, so landscape mode renders
     * unrotated until a landscape pose is seen.
     */
    public int lastLandscapeRotation;
    /**
     * Last non-landscape rotation seen in portrait mode; -1 means none yet, so updateRotation
     * derives one from the sensor orientation.
     */
    public int lastPortraitRotation = -1;

    /**
     * Maps the user-facing white balance names to AWB constants; getWhiteBalanceModes filters it
     * by what the camera reports, and buildRequest looks up the requested name here.
     */
    public final Map<String, Integer> whiteBalanceModes = MapFactory.mapOf(new ValuePair[]{
        new ValuePair("auto", CameraMetadata.CONTROL_AWB_MODE_AUTO),
        new ValuePair("daylight", CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT),
        new ValuePair("cloudy", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT),
        new ValuePair("shade", CameraMetadata.CONTROL_AWB_MODE_SHADE),
        new ValuePair("incandescent", CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT),
        new ValuePair("fluorescent", CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT)
    });

    /**
     * Every step sits in one try so checked exceptions from the camera manager are rethrown
     * unchecked through sneakyThrow.
     */
    public CameraController(ShareService service, String target, FrameSink sink) {
        try {
            this.shareService = service;
            this.tag = target;
            this.frameSink = sink;
            // Camera callbacks and capture submissions run on this looper thread rather than on
            // the caller's thread.
            var thread = new HandlerThread("obvatra-camera");
            thread.start();
            this.handlerThread = thread;
            this.handler = new Handler(thread.getLooper());
            this.cameraManager = (CameraManager) service.getSystemService("camera");

            // Discover all cameras
            var allInfos = new ArrayList<CameraInfo>();
            // Only cameras with a back or front facing and at least one MediaCodec-compatible
            // output size are kept; others, including external cameras, are skipped.
            for (var cameraId : cameraManager.getCameraIdList()) {
                var chars = cameraManager.getCameraCharacteristics(cameraId);
                var lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                String facing = null;
                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) facing = "back";
                else if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) facing = "front";
                if (facing == null) continue;

                var map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Sizes usable as a MediaCodec input surface; a camera with none cannot feed the
                // encoder and is skipped.
                var videoSizes = map != null ? map.getOutputSizes(MediaCodec.class) : null;
                if (videoSizes == null) videoSizes = new Size[0];
                if (videoSizes.length == 0) continue;

                var focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                // Only the first reported focal length is used; with none, the field of view stays
                // 0.
                Float focalLength = focalLengths != null && focalLengths.length != 0 ? Float.valueOf(focalLengths[0]) : null;
                var horizontalFov = 0.0;
                if (focalLength != null) {
                    var sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    if (sensorSize != null) {
                        // Horizontal field of view in radians from sensor width and focal length,
                        // both in millimetres; for a 6.4 mm sensor and a 4.0 mm lens, 2 ×
                        // atan(0.8) ≈ 1.349 rad.
                        horizontalFov = 2.0 * Math.atan(sensorSize.getWidth() / (2.0 * focalLength));
                    }
                }
                allInfos.add(new CameraInfo(cameraId, facing, horizontalFov));
            }

            // Calculate lens groups
            var groupInfos = new LinkedHashMap<String, List<CameraInfo>>();
            // Groups cameras by facing in a LinkedHashMap, so "back" or "front" comes first
            // depending on which was discovered first.
            for (var info : allInfos) {
                var key = info.facing;
                var list = groupInfos.get(key);
                if (list == null) groupInfos.put(key, list = new ArrayList<>());
                list.add(info);
            }
            var lensList = new ArrayList<CameraLens>();
            for (var entry : groupInfos.entrySet()) {
                var facing = entry.getKey();
                var list = entry.getValue();
                if (list.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                // The first camera of each facing is the reference: its zoom becomes 1.0 and it is
                // marked main.
                var reference = list.get(0);
                var groupLenses = new ArrayList<CameraLens>(CollectionSizes.sizeOrDefault(list));
                for (var info : list) {
                    var id = info.id;
                    var fov = info.fieldOfView.doubleValue();
                    // Zoom is the ratio of the half-angle tangents; if the reference has
                    // tan(fov/2) = 0.8, a lens with 0.4 gives 2.0 and one with 1.6 gives 0.5. An
                    // unknown field of view on either side gives 1.
                    var ratio = (fov > 0 && reference.fieldOfView.doubleValue() > 0)
                        ? (float) (Math.tan(reference.fieldOfView.doubleValue() / 2.0) / Math.tan(fov / 2.0))
                        : 1f;
                    // Rounds to one decimal through ×10, round, ÷10; a raw ratio of 1.96 becomes
                    // 19.6, then 20, then 2.0.
                    var scaledRatio = ratio * 10f;
                    if (Float.isNaN(scaledRatio)) {
                        Errors.throwIllegalArgument("Cannot round NaN value.");
                        throw null;
                    }
                    groupLenses.add(new CameraLens(id, facing, Math.round(scaledRatio) / 10f, id.equals(reference.id)));
                }
                lensList.addAll(groupLenses);
            }
            this.lenses = lensList;

            // Start with the back + main lens
            CameraLens initial = null;
            // Prefers the main back lens and falls back to the first lens; with no usable camera
            // at all this throws NoSuchElementException.
            for (var item : this.lenses) {
                if (Equality.areEqual(item.facing, "back") && item.main) { initial = item; break; }
            }
            if (initial == null) {
                if (this.lenses.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                initial = this.lenses.get(0);
            }
            this.currentLens = initial;
            this.characteristics = cameraManager.getCameraCharacteristics(initial.id);

            // Streaming starts at 1280x720; the larger size is only offered in toJson when
            // hasWideVideoSize holds.
            previewSize = HD_SIZE;
            this.cameraSize = CameraUtil.selectCameraSize(this.characteristics, this.frameRate, this.previewSize);
            // The encoder must exist before the renderer, which draws into the encoder's input
            // surface.
            this.encoder = new H264Encoder(previewSize.getWidth(), previewSize.getHeight(), this.bitrateFor(this.quality), this.frameRate, this.tag, this.frameSink);
            var encoderSurface = encoder.inputSurface;
            this.renderer = new PreviewRenderer(this.cameraSize, encoderSurface, previewSize.getWidth(), previewSize.getHeight());
            // The sensor receives this controller; it is enabled only when orientation can be
            // detected, otherwise deviceOrientation keeps its default of 0.
            this.orientationSensor = new OrientationSensor(this, this.shareService);
            if (orientationSensor.canDetectOrientation()) {
                orientationSensor.enable();
            }
            // Sets renderer.rotation from the initial lens before any frames arrive.
            this.updateRotation();
            // Opening is asynchronous with callbacks on the camera handler; cameraDevice and
            // captureSession are still null here, so control changes are ignored until they are
            // set.
            cameraManager.openCamera(this.currentLens.id, new CameraStateCallback(0, this), this.handler);
            // Daemon status keeps this helper thread from holding the process open at exit.
            var controlThread = new Thread(new ControlRunnable(this, 0), "obvatra-camera-control");
            controlThread.setDaemon(true);
            controlThread.start();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final void stop() throws InterruptedException {
        // Marked first so setPreviewSurface stops posting work while teardown proceeds.
        this.released = true;
        this.orientationSensor.disable();
        // Posted to the camera thread so camera-side teardown runs in order behind pending camera
        // work.
        this.handler.post(new ControlRunnable(this, 1));
        this.renderer.stopping = true;
        var latch = new CountDownLatch(1);
        // Waits at most 500 ms for the renderer task; on timeout the return value is ignored and
        // teardown continues anyway.
        renderer.handler.post(new LatchRunnable(renderer, latch, 0));
        latch.await(500, TimeUnit.MILLISECONDS);
        // The encoder is released only after the renderer task has run or the wait has expired.
        this.encoder.release();
        // quitSafely lets messages already queued, including the one posted above, run before the
        // thread ends.
        this.handlerThread.quitSafely();
    }

    /**
     * The autofocus trigger goes into a single capture, while the repeating request is built
     * without it, since a repeating trigger would be sent again with every frame.
     */
    public final void applyControls(boolean includeFocusTrigger) {
        var session = this.captureSession;
        if (session != null) {
            Object result = null;
            try {
                if (includeFocusTrigger) {
                    var requestBuilder = this.buildRequest(true);
                    if (requestBuilder != null) {
                        session.capture(requestBuilder, null, handler);
                    }
                }
                var requestBuilder = this.buildRequest(false);
                if (requestBuilder != null) {
                    // result holds the sequence id on success, stays null if no request could be
                    // built, and becomes a Failure on any exception.
                    result = session.setRepeatingRequest(requestBuilder, null, handler);
                }
            } catch (Throwable error) {
                result = new Failure(error);
            }
            // Failures are logged as warnings instead of thrown, and the listener is still told
            // the current state afterwards.
            Throwable unwrapped = ResultUnwrapper.exceptionOrNull(result);
            if (unwrapped != null) {
                Log.w("obvatra", "camera controls not applied", unwrapped);
            }
            var listener = this.controlListener;
            if (listener != null) {
                listener.onStateChanged(this.toJson());
            }
        }
    }

    /**
     * True only if the camera lists CONTROL_AF_MODE_AUTO; a missing or empty mode list gives
     * false.
     */
    public final boolean hasAutoFocus() {
        var af = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List emptyList = EmptyLists.EMPTY;
        List modes;
        if (af != null) {
            if (af.length == 0) {
                modes = emptyList;
            } else if (af.length == 1) {
                modes = CameraUtil.listOf(af[0]);
            } else {
                var modeList = new ArrayList<Integer>(af.length);
                for (int mode : af) {
                    modeList.add(mode);
                }
                modes = modeList;
            }
        } else {
            modes = null;
        }
        return (modes != null ? modes : emptyList).contains(CameraCharacteristics.CONTROL_AF_MODE_AUTO);
    }

    /**
     * Returns the names from whiteBalanceModes whose constants the camera reports, in the map's
     * iteration order; with no reported modes the list is empty, "auto" included.
     */
    public final List getWhiteBalanceModes() {
        var supportedModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        Set set = supportedModes != null ? IntSets.toSet(supportedModes) : null;
        if (set == null) set = EmptySets.INSTANCE;
        var map = new LinkedHashMap<String, Integer>();
        for (var entry : whiteBalanceModes.entrySet()) {
            if (set.contains(entry.getValue())) map.put(entry.getKey(), entry.getValue());
        }
        return CollectionJoiner.toList(map.keySet());
    }

    /**
     * Picks a base of 2, 4 or 8 Mbps, then multiplies by 1.5 for 60 fps and again for widths of at
     * least 1920. For "standard" at 60 fps and 1920 wide: 4,000,000 × 3 / 2 = 6,000,000, × 3 / 2 =
     * 9,000,000. At 30 fps and 1280 wide both factors are 2/2, so the base is kept.
     */
    public final int bitrateFor(String quality) {
        var baseBitrate = Equality.areEqual(quality, "saver") ? 2_000_000 : (Equality.areEqual(quality, "high") ? 8_000_000 : 4_000_000);
        return baseBitrate * (frameRate >= 60 ? 3 : 2) / 2 * (previewSize.getWidth() < 1920 ? 2 : 3) / 2;
    }

    /**
     * Checks 16:9 by cross-multiplying, so 1920x1080 passes as 1920 × 9 = 17280 = 1080 × 16,
     * without floating-point division.
     */
    public final boolean hasWideVideoSize() {
        var list = CameraUtil.sizesForFps(characteristics, frameRate);
        if (list.isEmpty()) return false;
        for (var size : list) {
            if (size.getWidth() >= 1920 && size.getWidth() * 9 == size.getHeight() * 16) return true;
        }
        return false;
    }

    /**
     * Looks for one AE range reaching 60 fps and then asks once whether any output size supports
     * 60 fps; the loop stops at the first such range because the size check does not depend on
     * which range was found.
     */
    public final boolean supportsHighFps() {
        var fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges == null) fpsRanges = new Range[0];
        for (var fpsRange : fpsRanges) {
            if (fpsRange.getUpper() < 60) continue;
            if (!CameraUtil.sizesForFps(characteristics, 60).isEmpty()) return true;
            break;
        }
        return false;
    }

    /**
     * From API 30 on, the camera's zoom ratio range is used, whose lower bound can be below 1.
     * Otherwise the range is 1 up to the maximum digital zoom, or 1..1 if that is unknown too.
     */
    public final Range<Float> zoomRange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (range != null) return range;
        }
        var maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return new Range<>(1f, maxDigitalZoom != null ? maxDigitalZoom.floatValue() : 1f);
    }

    /**
     * Clamps zoom and exposure to the current characteristics and falls back to "auto" for focus
     * or white balance the lens cannot do; it reads only characteristics, so they must already
     * belong to the current lens.
     */
    public final void updateControlRanges() {
        var range = zoomRange();
        zoomRatio = Equality.coerceFloat(zoomRatio, range.getLower().floatValue(), range.getUpper().floatValue());
        var exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposureRange != null) {
            exposureCompensation = Equality.coerceInt(exposureCompensation, exposureRange.getLower().intValue(), exposureRange.getUpper().intValue());
        }
        if (Equality.areEqual(focusMode, "manual") && !hasManualFocus()) focusMode = "auto";
        if (!getWhiteBalanceModes().contains(whiteBalanceMode)) whiteBalanceMode = "auto";
    }

    /**
     * Combines sensor and device orientation, negating the device angle for front cameras; the
     * +360 keeps the sum non-negative for deviceOrientation in 0..359.
     */
    public final void updateRotation() {
        var rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (rotation == null) rotation = 90;
        var isFront = Equality.areEqual(currentLens.facing, "front");
        // Back camera with sensor 90 and device 0 gives 90; front camera with sensor 270 and
        // device 90 gives (-90 + 270 + 360) % 360 = 180.
        var totalRotation = ((isFront ? -deviceOrientation : deviceOrientation) + rotation + 360) % 360;
        var isLandscapeOrientation = totalRotation % 180 == 0;
        if (Equality.areEqual(orientationMode, "portrait")) {
            if (!isLandscapeOrientation) lastPortraitRotation = totalRotation;
            var saved = lastPortraitRotation;
            // A recorded portrait rotation wins; otherwise the sensor angle is used if it is
            // already 90 or 270, else it is turned 90 degrees, so a sensor at 0 gives 90.
            rotation = saved >= 0 ? saved : (rotation % 180 == 90 ? rotation : (rotation + 90) % 360);
        } else {
            if (isLandscapeOrientation) lastLandscapeRotation = totalRotation;
            // In landscape mode a non-landscape pose leaves the previous landscape rotation in
            // place instead of rotating the picture.
            rotation = lastLandscapeRotation;
        }
        this.renderer.rotation = rotation;
    }

    /**
     * A minimum focus distance of 0 means a fixed-focus lens, which rules out manual focus.
     */
    public final boolean hasManualFocus() {
        var min = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return (min != null ? min : 0f) > 0f;
    }

    /**
     * Builds the complete request from the current fields each time, so every setting is resent on
     * every call; returns null when no camera is open.
     */
    public final CaptureRequest buildRequest(boolean triggerAutofocus) {
        try {
            var device = cameraDevice;
            if (device == null) return null;
            var builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // The renderer's input surface is the only target; the encoder receives frames through
            // the renderer.
            builder.addTarget(renderer.input);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);

            // FPS range: exact upper bound with the highest lower bound, else the smallest upper bound above it
            var fps = frameRate;
            // With ranges [15,30], [30,30] and [24,60] at 30 fps, both ranges ending at 30 match
            // and [30,30] wins for its higher lower bound; at 60 fps [24,60] is chosen.
            var rangeList = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (rangeList == null) rangeList = new Range[0];
            Range<Integer> exactMatch = null;
            for (var range : rangeList) {
                var upper = range.getUpper();
                if (upper != null && upper == fps
                    && (exactMatch == null || exactMatch.getLower().compareTo(range.getLower()) < 0)) {
                    exactMatch = range;
                }
            }
            var bestRange = exactMatch;
            // No exact upper bound: the smallest upper bound above the target is taken, so 25 fps
            // picks [15,30]; if no range reaches the target, no fps range is set.
            if (bestRange == null) {
                for (var range : rangeList) {
                    if (range.getUpper() >= fps
                        && (bestRange == null || bestRange.getUpper().compareTo(range.getUpper()) > 0)) {
                        bestRange = range;
                    }
                }
            }
            if (bestRange != null) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestRange);
            }

            // Crop region (zoom)
            var sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Without an active array size, the preview dimensions stand in as the sensor
            // rectangle.
            if (sensorRect == null) sensorRect = new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight());
            // The zoom ratio control is used only where the device reports a non-empty zoom range
            var ratioZoom = false;
            // Because zoomRange() falls back to max digital zoom, on API 30 and later a camera
            // with digital zoom above 1 also uses the zoom ratio control.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var zoomLower = zoomRange().getLower();
                var zoomUpper = zoomRange().getUpper();
                ratioZoom = zoomLower == null ? zoomUpper != null
                    : zoomUpper == null || zoomLower.floatValue() != zoomUpper.floatValue();
            }
            if (ratioZoom) {
                builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
            } else if (zoomRatio > 1f) {
                var cropW = (int) (sensorRect.width() / zoomRatio);
                var cropH = (int) (sensorRect.height() / zoomRatio);
                builder.set(CaptureRequest.SCALER_CROP_REGION,
                    new Rect(sensorRect.centerX() - cropW / 2, sensorRect.centerY() - cropH / 2,
                        sensorRect.centerX() + cropW / 2, sensorRect.centerY() + cropH / 2));
            }

            // Exposure
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked);
            var hasFlash = Equality.areEqual(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE), Boolean.TRUE);
            // Torch mode stands in for flash and is requested only when the lens reports a flash
            // unit.
            builder.set(CaptureRequest.FLASH_MODE, (flashEnabled && hasFlash) ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);

            // Focus point -> metering region
            MeteringRectangle[] meteringRegions = null;
            var focus = focusPoint;
            if (focus != null) {
                // Map the preview point to camera coordinates, undoing letterboxing and rotation
                var renderer = this.renderer;
                // For a 1920x1080 camera rotated 90° into a 1280x720 output, the upright aspect
                // 0.5625 is below 1.778, so scaleX ≈ 0.316; a tap at x = 0.6 maps to 0.1 / 0.316 +
                // 0.5 ≈ 0.816.
                var pointX = ((Number) focus.first).floatValue();
                var pointY = ((Number) focus.second).floatValue();
                float uprightWidth;
                int uprightHeight;
                if (renderer.rotation % 180 != 0) {
                    uprightWidth = renderer.cameraSize.getHeight();
                    uprightHeight = renderer.cameraSize.getWidth();
                } else {
                    uprightWidth = renderer.cameraSize.getWidth();
                    uprightHeight = renderer.cameraSize.getHeight();
                }
                var cameraAspect = uprightWidth / uprightHeight;
                var outputAspect = (float) renderer.outputWidth / renderer.outputHeight;
                float scaleX;
                float scaleY;
                if (cameraAspect < outputAspect) {
                    scaleX = cameraAspect / outputAspect;
                    scaleY = 1f;
                } else {
                    scaleY = outputAspect / cameraAspect;
                    scaleX = 1f;
                }
                var mappedX = (pointX - 0.5f) / scaleX + 0.5f;
                var mappedY = (pointY - 0.5f) / scaleY + 0.5f;
                ValuePair normalizedPoint;
                // Taps in the letterbox bars map outside 0..1 and produce no metering region.
                if (0f <= mappedX && mappedX <= 1f && 0f <= mappedY && mappedY <= 1f) {
                    // Rotates the point back into sensor orientation, inverting the rotation the
                    // renderer applies.
                    var rotation = renderer.rotation;
                    if (rotation == 90) {
                        normalizedPoint = new ValuePair(Float.valueOf(mappedY), Float.valueOf(1f - mappedX));
                    } else if (rotation == 180) {
                        normalizedPoint = new ValuePair(Float.valueOf(1f - mappedX), Float.valueOf(1f - mappedY));
                    } else if (rotation == 270) {
                        normalizedPoint = new ValuePair(Float.valueOf(1f - mappedY), Float.valueOf(mappedX));
                    } else {
                        normalizedPoint = new ValuePair(Float.valueOf(mappedX), Float.valueOf(mappedY));
                    }
                } else {
                    normalizedPoint = null;
                }
                if (normalizedPoint != null) {
                    Rect cropRect;
                    // This rectangle is relative to the active array origin, and when crop zoom is
                    // active it covers only the centred crop.
                    if (ratioZoom || zoomRatio <= 1f) {
                        cropRect = new Rect(0, 0, sensorRect.width(), sensorRect.height());
                    } else {
                        var cropW = (int) (sensorRect.width() / zoomRatio);
                        var cropH = (int) (sensorRect.height() / zoomRatio);
                        cropRect = new Rect(
                            sensorRect.width() / 2 - cropW / 2, sensorRect.height() / 2 - cropH / 2,
                            sensorRect.width() / 2 + cropW / 2, sensorRect.height() / 2 + cropH / 2);
                    }
                    // These lines fit the camera's aspect ratio inside the crop. For a 4000x3000
                    // crop with a 1920x1080 camera, the usable height is min(3000, 2250) = 2250
                    // and the usable width is min(4000, 5333) = 4000, so there is a 375 px top
                    // offset.
                    var usableHeight = Math.min(cropRect.height(), (float) (cameraSize.getHeight() * cropRect.width()) / cameraSize.getWidth());
                    var usableWidth = Math.min(cropRect.width(), (float) (cameraSize.getWidth() * cropRect.height()) / cameraSize.getHeight());
                    var leftOffset = cropRect.left + (cropRect.width() - usableWidth) / 2f;
                    var targetX = leftOffset + ((Number) normalizedPoint.first).floatValue() * usableWidth;
                    var topOffset = cropRect.top + (cropRect.height() - usableHeight) / 2f;
                    var targetY = topOffset + ((Number) normalizedPoint.second).floatValue() * usableHeight;
                    // Math.max yields an int, so the division is integer; a 4000-wide crop gives a
                    // 200 px half window, i.e. a 400 px square clamped to the sensor.
                    float halfWindow = Math.max(cropRect.width(), cropRect.height()) / 20;
                    meteringRegions = new MeteringRectangle[]{
                        new MeteringRectangle(
                            new Rect(
                                Math.max(0, (int) (targetX - halfWindow)),
                                Math.max(0, (int) (targetY - halfWindow)),
                                Math.min(sensorRect.width() - 1, (int) (targetX + halfWindow)),
                                Math.min(sensorRect.height() - 1, (int) (targetY + halfWindow))),
                            MeteringRectangle.METERING_WEIGHT_MAX - 1)
                    };
                }
            }

            // AF
            if (Equality.areEqual(focusMode, "manual") && hasManualFocus()) {
                // Manual focus turns AF off and scales focusDistance by the minimum focus distance
                // in diopters.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                var min = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance * (min != null ? min : 0f));
            } else if (Equality.areEqual(focusMode, "point") && meteringRegions != null && hasAutoFocus()) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                var maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                if ((maxAf != null ? maxAf : 0) > 0) {
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
                }
                if (triggerAutofocus) {
                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                }
            } else if (hasAutoFocus()) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }

            // AE regions
            if (meteringRegions != null) {
                // The tap point meters exposure too, whatever the focus mode, provided the camera
                // accepts an AE region.
                var maxAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                if ((maxAe != null ? maxAe : 0) > 0) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
                }
            }

            // AWB
            var awbMode = whiteBalanceModes.get(whiteBalanceMode);
            // An unknown name or a mode the camera does not list falls back to AUTO.
            int awb;
            if (awbMode != null) {
                var requested = awbMode;
                var awbPresent = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
                Set awbSet = awbPresent != null ? IntSets.toSet(awbPresent) : null;
                if (awbSet == null) awbSet = EmptySets.INSTANCE;
                awb = awbSet.contains(requested) ? requested : CameraMetadata.CONTROL_AWB_MODE_AUTO;
            } else {
                awb = CameraMetadata.CONTROL_AWB_MODE_AUTO;
            }
            builder.set(CaptureRequest.CONTROL_AWB_MODE, awb);
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, whiteBalanceLocked);

            // Stabilization
            var videoStabModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            // Video and optical stabilization are each set only when the lens lists their ON mode,
            // and both follow stabilizationEnabled together.
            var hasVideoStab = false;
            if (videoStabModes != null) {
                for (int mode : videoStabModes) {
                    if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                        hasVideoStab = true;
                        break;
                    }
                }
            }
            if (hasVideoStab) {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    stabilizationEnabled ? CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            }
            var opticalModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            var hasOpticalStab = false;
            if (opticalModes != null) {
                for (int mode : opticalModes) {
                    if (mode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                        hasOpticalStab = true;
                        break;
                    }
                }
            }
            if (hasOpticalStab) {
                builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    stabilizationEnabled ? CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON : CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
            }

            return builder.build();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Rebuilds the capture pipeline for the current frame rate and preview size; it does nothing
     * until the camera is open.
     */
    public final void recreateSession() {
        try {
            var device = cameraDevice;
            if (device == null) return;
            try {
                // Closing errors are swallowed, including the exception raised when no session
                // exists yet.
                captureSession.close();
            } catch (Throwable ignored) {
            }
            captureSession = null;
            cameraSize = CameraUtil.selectCameraSize(characteristics, frameRate, previewSize);
            var renderer = this.renderer;
            var orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation == null) orientation = 90;
            var doneSignal = new CountDownLatch(1);
            // The renderer is reconfigured on its own thread for the new camera size and sensor
            // orientation, with a wait of at most 500 ms.
            renderer.handler.post(new ConfigureRunnable(renderer, cameraSize, orientation, doneSignal, 0));
            doneSignal.await(500L, TimeUnit.MILLISECONDS);
            // renderer.input is read only after the configure task has run or the wait has
            // expired.
            var surface = this.renderer.input;
            device.createCaptureSession(CameraUtil.listOf(surface), new SessionCallback(0, this), handler);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * The new encoder is created from current settings before the old one is dropped, so encoding
     * switches over rather than stopping.
     */
    public final void restartEncoder() throws InterruptedException {
        var oldEncoder = this.encoder;
        encoder = new H264Encoder(previewSize.getWidth(), previewSize.getHeight(), bitrateFor(quality), frameRate, tag, frameSink);
        var renderer = this.renderer;
        var newSurface = encoder.inputSurface;
        var newWidth = previewSize.getWidth();
        var newHeight = previewSize.getHeight();
        var doneSignal = new CountDownLatch(1);
        // The renderer switches to the new surface and size on its thread; the old encoder is
        // released after that task runs or 500 ms pass, whichever comes first.
        renderer.handler.post(new ResizeRunnable(renderer, newWidth, newHeight, newSurface, doneSignal));
        doneSignal.await(500L, TimeUnit.MILLISECONDS);
        oldEncoder.release();
    }

    public final void setPreviewSurface(Surface surface) {
        if (this.released) return;
        // The surface is handed to the renderer thread rather than used here; after stop this does
        // nothing.
        this.renderer.handler.post(new TaskRunnable(7, this.renderer, surface));
    }

    /**
     * Reports current settings together with what the current lens can do, using the same
     * conditions buildRequest applies.
     */
    public final JSONObject toJson() {
        try {
            var zoomRange = zoomRange();
            var exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            var exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            var result = (new JSONObject())
                .put("width", previewSize.getWidth())
                .put("height", previewSize.getHeight())
                .put("facing", currentLens.facing)
                .put("lens", currentLens.id);
            var lensArray = new JSONArray();
            for (var lens : this.lenses) {
                lensArray.put(new JSONObject()
                    .put("id", lens.id)
                    .put("facing", lens.facing)
                    .put("zoom", Float.valueOf(lens.zoom))
                    .put("main", lens.main));
            }
            result = result.put("lenses", lensArray)
                .put("zoom", this.zoomRatio)
                .put("zoom_min", zoomRange.getLower().floatValue())
                .put("zoom_max", zoomRange.getUpper().floatValue());
            var presetRange = zoomRange();
            var presetZoomValues = new ArrayList<Float>();
            // With a zoom range of 0.6..10 the presets are [0.6, 1, 2, 3, 5, 10]; with 1..4 they
            // are [1, 2, 3]. The 0.01 margin keeps a preset when the maximum is slightly below it,
            // such as 4.999 for 5.
            if (presetRange.getLower().floatValue() < 0.95f) {
                var scaledLower = presetRange.getLower().floatValue() * 10f;
                if (Float.isNaN(scaledLower)) {
                    Errors.throwIllegalArgument("Cannot round NaN value.");
                    return null;
                }
                presetZoomValues.add(Math.round(scaledLower) / 10f);
            }
            presetZoomValues.add(1f);
            for (var value : (List<Number>) ArrayUtil.asList(new Float[]{2.0F, 3.0F, 5.0F, 10.0F})) {
                var zoomValue = value.floatValue();
                if (zoomValue <= presetRange.getUpper().floatValue() + 0.01f) {
                    presetZoomValues.add(zoomValue);
                }
            }
            var presetDoubles = new ArrayList<Double>(CollectionSizes.sizeOrDefault(presetZoomValues));
            for (var preset : presetZoomValues) {
                presetDoubles.add((double) preset.floatValue());
            }
            var presetJsonArray = new JSONArray(presetDoubles);
            result = result.put("zoom_presets", presetJsonArray)
                .put("torch", flashEnabled)
                .put("has_torch", Equality.areEqual(
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE), Boolean.TRUE))
                .put("focus", focusMode);
            // "auto" is offered in every case; "point" needs AF plus at least one AF region, and
            // "manual" needs a non-zero minimum focus distance.
            var focusModes = CameraUtil.newNameList();
            focusModes.add("auto");
            if (hasAutoFocus()) {
                var maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                if ((maxAf != null ? maxAf : 0) > 0) {
                    focusModes.add("point");
                }
            }
            if (hasManualFocus()) {
                focusModes.add("manual");
            }
            var focusModeList = CameraUtil.snapshot(focusModes);
            result = result.put("focus_modes", new JSONArray(focusModeList))
                .put("focus_distance", this.focusDistance);
            var point = this.focusPoint;
            result = result.put("focus_point",
                point != null ? new JSONArray(ArrayUtil.asList(new Double[]{
                    (double) ((Number) point.first).floatValue(),
                    (double) ((Number) point.second).floatValue()
                })) : JSONObject.NULL)
                .put("exposure", this.exposureCompensation)
                .put("exposure_min", exposureRange != null && exposureRange.getLower() != null
                    ? exposureRange.getLower().intValue() : 0)
                .put("exposure_max", exposureRange != null && exposureRange.getUpper() != null
                    ? exposureRange.getUpper().intValue() : 0)
                .put("exposure_step", exposureStep != null
                    ? exposureStep.doubleValue() : 0.0)
                .put("exposure_lock", this.exposureLocked)
                .put("white_balance", this.whiteBalanceMode);
            var wbModes = getWhiteBalanceModes();
            result = result.put("white_balances", new JSONArray(wbModes))
                .put("white_balance_lock", this.whiteBalanceLocked)
                .put("stabilization", this.stabilizationEnabled);
            // has_stabilization is true if either video or optical stabilization is available,
            // matching the two checks in buildRequest.
            var videoStabModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            var hasVideoStab = false;
            if (videoStabModes != null) {
                for (int mode : videoStabModes) {
                    if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                        hasVideoStab = true;
                        break;
                    }
                }
            }
            if (!hasVideoStab) {
                var opticalModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                if (opticalModes != null) {
                    for (int mode : opticalModes) {
                        if (mode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                            hasVideoStab = true;
                            break;
                        }
                    }
                }
            }
            result = result.put("has_stabilization", hasVideoStab)
                .put("quality", this.quality)
                .put("fps", this.frameRate);
            // 60 fps is offered only when supportsHighFps finds both an AE range and output sizes
            // for it.
            var fpsValues = supportsHighFps()
                ? ArrayUtil.asList(new Integer[]{30, 60})
                : CameraUtil.listOf(30);
            var fpsJsonArray = new JSONArray(fpsValues);
            result = result.put("fps_options", fpsJsonArray);
            var sizesJson = new JSONArray();
            // HD is listed in every case; full HD only when hasWideVideoSize passes at the current
            // frame rate.
            sizesJson.put(new JSONArray(ArrayUtil.asList(new Integer[]{HD_SIZE.getWidth(), HD_SIZE.getHeight()})));
            if (hasWideVideoSize()) {
                sizesJson.put(new JSONArray(ArrayUtil.asList(new Integer[]{FULL_HD_SIZE.getWidth(), FULL_HD_SIZE.getHeight()})));
            }
            result = result.put("size_options", sizesJson)
                .put("camera_width", cameraSize.getWidth())
                .put("camera_height", cameraSize.getHeight())
                .put("rotation", renderer.rotation)
                .put("orientation", orientationMode);
            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Initial output size, listed first in size_options.
     */
    public static final Size HD_SIZE = new Size(1280, 720);

    /**
     * Offered as an output size only when the lens has a 16:9 video size at least 1920 wide for
     * the current frame rate.
     */
    public static final Size FULL_HD_SIZE = new Size(1920, 1080);

    // Rethrows checked camera, latch and JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(error) to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
