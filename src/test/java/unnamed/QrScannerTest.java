/*
 * Tests the QR scanner channel methods against a fake back camera registered on the shadow
 * CameraManager, inspecting activity.qrScanner's fields directly. Setup starts the scanner and
 * waits for its capture session, because the camera opens on the scanner thread; teardown closes
 * any scanner still running. Frame builds padded YUV frames from ZXing bit matrices for
 * ImageAvailableListener.scan. sent idles the main looper before reading what the engine bridge
 * passed to Dart under a method name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;

import app.obvatra.Dart;
import app.obvatra.MainActivity;
import app.obvatra.mg.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The channel methods startScanner, scannerTorch and stopScanner, and the decoded codes and camera errors sent to Dart. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {
    private MainActivity activity;
    /**
     * The map startScanner answered; it is read straight from the answer without waiting, so the
     * tests rely on it being available as soon as the call returns.
     */
    private Map<?, ?> started;

    @Before
    public void start() throws Exception {
        activity = Dart.start();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // This sensor orientation is passed through to Dart as the "rotation" value.
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", back);
        started = (Map<?, ?>) Dart.call(activity, "startScanner").value;
        // The camera opens and its session starts on the scanner thread.
        for (int i = 0; i < 500 && activity.qrScanner.captureSession == null; i++) Thread.sleep(10);
    }

    @After
    public void stop() {
        // stopScanner already clears the field, hence the null check.
        if (activity.qrScanner != null) activity.qrScanner.close();
    }

    private java.util.List<Object> sent(String method) {
        // Messages to Dart are posted to the main thread, so the looper is idled before reading
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.flutterEngine.engineBridge.sentArguments(method);
    }

    @Test
    public void startScannerOpensTheCameraAndAnswersItsTexture() {
        QrCameraScanner scanner = activity.qrScanner;
        assertTrue(scanner.captureSession != null);
        assertEquals(scanner.surfaceProducer.id(), started.get("texture"));
        assertEquals(1280, started.get("width"));
        assertEquals(720, started.get("height"));
        assertEquals(270, started.get("rotation"));

        // Starting again while a scanner runs closes the old one and replaces it.
        Dart.call(activity, "startScanner");
        assertTrue(scanner.closed);
        assertNotSame(scanner, activity.qrScanner);
    }

    @Test
    public void aFrameHoldingAQrCodeSendsItsTextAndOneWithoutSendsNothing() throws Exception {
        ImageAvailableListener listener = new ImageAvailableListener(activity.qrScanner);
        BitMatrix code = new QRCodeWriter().encode("obvatra://pair/4711", BarcodeFormat.QR_CODE, 240, 240);
        Frame blank = new Frame(new BitMatrix(240, 240));
        Frame frame = new Frame(code);

        // The blank frame yields nothing, so only the QR frame's text is sent; both frames are
        // closed either way.
        listener.scan(blank);
        listener.scan(frame);

        assertEquals(Collections.singletonList("obvatra://pair/4711"), sent("qrCode"));
        assertTrue(blank.closed && frame.closed);
    }

    @Test
    public void scannerTorchRebuildsThePreviewAndStopScannerClosesIt() {
        QrCameraScanner scanner = activity.qrScanner;
        // Torch on is answered at once and recorded on the scanner.
        assertTrue(Dart.call(activity, "scannerTorch", "on", true).done);
        assertTrue(scanner.flashOn);

        assertTrue(Dart.call(activity, "stopScanner").done);
        assertTrue(scanner.closed);
        assertNull(activity.qrScanner);
        // Stopping also releases the texture's surface.
        assertNull(scanner.surfaceProducer.getSurface());
    }

    @Test
    public void aCameraErrorIsSentToDart() {
        QrCameraScanner scanner = activity.qrScanner;
        // A device error reported on the camera callback reaches Dart as qrError carrying the
        // localized camera_unavailable text.
        new CameraStateCallback(1, scanner).onError(scanner.cameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);

        assertEquals(Arrays.asList(activity.getString(R.string.camera_unavailable)), sent("qrError"));
    }

    /** A YUV_420_888 camera frame whose Y rows are padded, as a camera's often are. */
    private static final class Frame extends Image {
        /**
         * The stride is 256 for a 240-pixel-wide code, so each row ends in 16 padding bytes that
         * the decoder must skip by honouring the row stride.
         */
        private static final int ROW_STRIDE = 256;
        private final BitMatrix picture;
        private final byte[] luminance;
        boolean closed;

        Frame(BitMatrix picture) {
            this.picture = picture;
            this.luminance = new byte[ROW_STRIDE * picture.getHeight()];
            for (int y = 0; y < picture.getHeight(); y++) {
                // Dark modules become luminance 0 and light ones 255, at row offset y times the
                // stride.
                for (int x = 0; x < picture.getWidth(); x++) luminance[y * ROW_STRIDE + x] = (byte) (picture.get(x, y) ? 0 : 255);
            }
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return picture.getWidth(); }
        @Override public int getHeight() { return picture.getHeight(); }
        @Override public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        @Override public void close() { closed = true; }

        /**
         * Only the Y plane is given, wrapped afresh on each call, so the buffer always starts at
         * position zero.
         */
        @Override public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return ROW_STRIDE; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(luminance); }
            }};
        }
    }
}
