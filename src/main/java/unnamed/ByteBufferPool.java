package unnamed;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Three roles in one class: kind 0 is the shared registry kept in instance, kind 1 the
 * scanner's frame converter, and the (NotificationParams, byte) form the notification
 * part of a push message with its title and body.
 */
public final class ByteBufferPool {
    public static volatile ByteBufferPool instance;

    public final int kind;
    public Object title;
    public Object body;

    public ByteBufferPool(int kind) {
        this.kind = kind;
    }

    public ByteBufferPool(NotificationParams params, byte unused) {
        this.kind = 2;
        this.title = params.getString("title");
        this.body = params.getString("body");
    }

    // Kind 0, the registry of library versions, needs no members of its own: DispatchHelper's
    // kind 3 hands the one kept in instance to the ProviderSet it makes.

    // Kind 1, the scanner's frame converter. Its luminance buffer is reused while the frame size
    // stays the same.
    public byte[] luminance;

    /**
     * The Y plane of a YUV_420_888 frame as width * height luminance bytes, one byte a pixel, with
     * the plane's row and pixel strides taken out.
     */
    public final byte[] toLuminance(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] out = luminance;
        if (out == null || out.length != width * height) {
            out = new byte[width * height];
            luminance = out;
        }
        for (int y = 0; y < height; y++) {
            int row = y * rowStride;
            if (pixelStride == 1) {
                buffer.position(row);
                buffer.get(out, y * width, width);
            } else {
                for (int x = 0; x < width; x++) out[y * width + x] = buffer.get(row + x * pixelStride);
            }
        }
        return out;
    }
}
