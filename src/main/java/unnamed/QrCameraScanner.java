/*
 * Drives a camera for QR scanning. The constructor does all of the setup: it starts two handler
 * threads, picks a camera and a YUV output size, builds the frame reader and the QR-only decode
 * hints, sizes the Flutter surface, and finally opens the camera. startPreview sends a repeating
 * request to both the surface and the reader once a device and a session are set. close releases
 * everything and records that the scanner is closed. The device, session and the two volatile
 * flags are shared between these methods and the callback threads.
 */
package unnamed;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import io.flutter.view.TextureRegistry;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.Map;
import java.util.NoSuchElementException;

public final class QrCameraScanner {
    public final HandlerThread scannerThread;
    public final Handler scannerHandler;
    public final HandlerThread qrThread;
    public final CameraManager cameraManager;
    public final String cameraId;
    public final CameraCharacteristics cameraCharacteristics;
    public final Size previewSize;
    public final int sensorOrientation;
    public final ImageReader imageReader;
    public final ByteBufferPool frameConverter;
    public final Map decodeHints;
    /**
     * Both start null. startPreview does nothing without a device and drops its request without a
     * session, and close skips whichever one is null.
     */
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * Read each time startPreview builds a request, so a torch change takes effect on the next
     * startPreview call. Being volatile, writes are visible across threads.
     */
    public volatile boolean flashOn;
    public volatile boolean closed;

    public final Context context;
    public final TextureRegistry.SurfaceProducer surfaceProducer;
    public final EventChannel eventSink;
    public final EventChannel errorSink;

    public QrCameraScanner(
            Context context,
            TextureRegistry.SurfaceProducer surfaceProducer,
            EventChannel eventSink,
            EventChannel errorSink
    ) throws CameraAccessException {
        this.context = context;
        this.surfaceProducer = surfaceProducer;
        this.eventSink = eventSink;
        this.errorSink = errorSink;

        // Camera state and capture callbacks run on this thread. Image-available events run on the
        // separate qr thread, so frame handling does not block camera callbacks.
        this.scannerThread = new HandlerThread("obvatra-scanner");
        this.scannerThread.start();
        this.scannerHandler = new Handler(this.scannerThread.getLooper());

        this.qrThread = new HandlerThread("obvatra-qr");
        this.qrThread.start();

        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        String firstBack = null;
        for (String id : this.cameraManager.getCameraIdList()) {
            Integer facing = this.cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // The first camera whose lens faces back wins. A camera that reports no facing is
            // skipped.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                firstBack = id;
                break;
            }
        }
        // Falls back to the first listed camera. With no camera at all, the threads and the
        // surface are released by hand, because close() would fail on imageReader, which is still
        // unassigned here.
        if (firstBack == null) {
            String[] ids = this.cameraManager.getCameraIdList();
            if (ids.length == 0) {
                this.scannerThread.quit();
                this.qrThread.quit();
                this.surfaceProducer.release();
                throw new NoSuchElementException("Array is empty.");
            }
            firstBack = ids[0];
        }
        this.cameraId = firstBack;

        this.cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);

        StreamConfigurationMap streamMap = this.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A missing stream map or size list becomes an empty array, which leads to the 1280x720
        // default.
        Size[] sizes = streamMap == null ? null : streamMap.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null) {
            sizes = new Size[0];
        }

        // Pick the output size whose pixel count is closest to 1280x720.
        Size chosen = null;
        if (sizes.length != 0) {
            Size best = sizes[0];
            int lastIndex = sizes.length - 1;
            if (lastIndex == 0) {
                chosen = best;
            } else {
                // 921600 is 1280*720. For example, 1920x1080 has a delta of 1152000 and 640x480 a
                // delta of 614400, so 640x480 wins. The strict > keeps the earlier size on a tie.
                int bestDelta = Math.abs(best.getWidth() * best.getHeight() - 921600);
                int index = 1;
                while (true) {
                    Size probe = sizes[index];
                    int probeDelta = Math.abs(probe.getWidth() * probe.getHeight() - 921600);
                    if (bestDelta > probeDelta) {
                        best = probe;
                        bestDelta = probeDelta;
                    }
                    if (index == lastIndex) {
                        break;
                    }
                    index++;
                }
                chosen = best;
            }
        }
        this.previewSize = chosen != null ? chosen : new Size(1280, 720);

        Integer orientation = this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation defaults to 90 degrees.
        this.sensorOrientation = orientation != null ? orientation : 90;

        // At most two frames can be acquired from the reader at the same time.
        this.imageReader = ImageReader.newInstance(
                this.previewSize.getWidth(),
                this.previewSize.getHeight(),
                ImageFormat.YUV_420_888,
                2
        );

        this.frameConverter = new ByteBufferPool(1);

        // Limits the ZXing decoder to QR codes and asks it to spend more effort on each frame.
        Pair[] hintPairs = new Pair[]{
                new Pair(DecodeHintType.POSSIBLE_FORMATS,
                        CollectionsKt.listOf(BarcodeFormat.QR_CODE)),
                new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE)
        };
        this.decodeHints = MapsKt.mapOf(hintPairs);

        // Gives the preview surface the same dimensions as the reader, so both capture targets
        // match.
        this.surfaceProducer.setSize(this.previewSize.getWidth(), this.previewSize.getHeight());

        this.imageReader.setOnImageAvailableListener(
                new ImageAvailableListener(this),
                new Handler(this.qrThread.getLooper())
        );

        // Opened last, after the reader and its listener exist. State callbacks arrive on the
        // scanner thread. A camera that can't be opened lets the threads and the reader go.
        try {
            this.cameraManager.openCamera(
                    this.cameraId,
                    new CameraStateCallback(1, this),
                    this.scannerHandler
            );
        } catch (CameraAccessException | RuntimeException e) {
            // Every field close() touches is assigned by now. The original exception is rethrown
            // after cleanup.
            close();
            throw e;
        }
    }

    public final void startPreview() {
        CameraDevice device = this.cameraDevice;
        if (device == null) return;
        CaptureRequest.Builder builder;
        try {
            builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            // startPreview declares no exceptions, so the CameraAccessException escapes unchecked.
            throw sneakyThrow(e);
        }
        builder.addTarget(this.surfaceProducer.getSurface());
        builder.addTarget(this.imageReader.getSurface());
        // Continuous-picture autofocus, with the flash set to torch or off according to flashOn at
        // build time.
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.FLASH_MODE,
                this.flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // A failure from setRepeatingRequest, such as a session already closed, is swallowed.
        try {
            CameraCaptureSession session = this.captureSession;
            if (session != null) {
                session.setRepeatingRequest(builder.build(), null, this.scannerHandler);
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    public final void close() {
        // Set first, so other threads reading the flag see the shutdown before teardown starts.
        this.closed = true;
        try {
            CameraCaptureSession session = this.captureSession;
            if (session != null) {
                session.close();
            }
        } catch (Throwable t) {
            // ignored
        }
        try {
            CameraDevice device = this.cameraDevice;
            if (device != null) {
                device.close();
            }
        } catch (Throwable t) {
            // ignored
        }
        this.imageReader.close();
        // quitSafely lets messages that are already due finish before the looper stops. The
        // surface is released last, after both capture targets are gone.
        this.scannerThread.quitSafely();
        this.qrThread.quitSafely();
        this.surfaceProducer.release();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
