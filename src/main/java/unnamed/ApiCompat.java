/*
 * Static helpers that each make one Android framework call with fixed arguments, so image-reader,
 * surface, back-navigation, USB-accessory and view settings are all set from one place.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.hardware.usb.UsbAccessory;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {
    /**
     * Zero sets no flag, so package queries use the default matching behavior.
     */
    public static final PackageManager.ResolveInfoFlags emptyResolveFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static final ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static final Object getAccessory(Intent intent) {
        // A missing extra gives null.
        return intent.getParcelableExtra("accessory", UsbAccessory.class);
    }

    public static final void noop() {
    }

    public static final void awaitFence(SyncFence fence) {
        fence.awaitForever();
    }

    public static final void limitImages(ImageReader.Builder builder) {
        // At most seven images can be held acquired from the reader at once; acquiring another
        // before closing one throws.
        builder.setMaxImages(7);
    }

    public static final void showSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static final void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static final void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // PRIORITY_DEFAULT puts the callback at the normal level, below any overlay-priority
        // callbacks.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static final void setPrivateImageFormat(ImageReader.Builder builder) {
        // The CPU cannot read this format's buffer layout.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static final void setGpuSampledUsage(ImageReader.Builder builder) {
        // GPU-sampled usage lets the buffers be read as textures, which suits the CPU-unreadable
        // PRIVATE format.
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
