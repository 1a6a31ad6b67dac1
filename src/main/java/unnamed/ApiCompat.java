package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.hardware.usb.UsbAccessory;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Thin wrappers around single platform calls, several of them using types that exist only on newer
 * Android versions.
 */
public abstract class ApiCompat {
    public static final PackageManager.ResolveInfoFlags emptyResolveFlags() {
        PackageManager.ResolveInfoFlags of = PackageManager.ResolveInfoFlags.of(0L);
        of.getClass();
        return of;
    }

    public static final ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static final Object getAccessory(Intent intent) {
        return intent.getParcelableExtra("accessory", UsbAccessory.class);
    }

    public static final void noop() {
    }

    public static final void awaitFence(SyncFence fence) {
        // Blocks the calling thread until the fence signals, with no timeout.
        fence.awaitForever();
    }

    public static final void limitImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static final void showSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static final void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static final void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Priority 0 is the default priority.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    public static final void setPrivateImageFormat(ImageReader.Builder builder) {
        // Format 34 is ImageFormat.PRIVATE, whose buffer layout the CPU cannot read.
        builder.setImageFormat(34);
    }

    public static final void setGpuSampledUsage(ImageReader.Builder builder) {
        // 256 is the GPU-sampled usage flag named by this method.
        builder.setUsage(256L);
    }
}
