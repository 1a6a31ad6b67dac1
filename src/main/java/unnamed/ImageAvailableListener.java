package unnamed;

import android.media.Image;
import android.media.ImageReader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Takes the scanner's ImageReader frames on the qr thread, looks for a QR code in each and sends
 * the text of every code found to the Dart UI through the scanner's event sink.
 */
public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    public final QrCameraScanner scanner;
    public final MultiFormatReader reader = new MultiFormatReader();

    public ImageAvailableListener(QrCameraScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        // Frames still queued after close are not taken from the closed reader.
        if (scanner.closed) return;
        Image image = imageReader.acquireLatestImage();
        if (image != null) scan(image);
    }

    /** Decodes one frame and closes it, so the reader can hand out the next. */
    public final void scan(Image image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] luminance = scanner.frameConverter.toLuminance(image);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            Result result = reader.decode(bitmap, scanner.decodeHints);
            scanner.eventSink.emit(result.getText());
        } catch (ReaderException noCode) {
            // No readable QR code in this frame.
        } finally {
            image.close();
        }
    }
}
