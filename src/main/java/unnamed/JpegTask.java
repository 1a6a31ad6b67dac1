package unnamed;

import app.obvatra.MainActivity;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * Kind 3 (pictureJpeg) reads the JPEG file at path, such as a picture that pickPicture saved, off
 * the UI thread and answers its bytes on the UI thread, or null when the file can't be read.
 */
public final class JpegTask implements Runnable {
    public final String path;
    public final MainActivity activity;
    public final Callback result;
    public final int kind;

    public JpegTask(String path, MainActivity activity, Callback result, int kind) {
        this.path = path;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        byte[] bytes;
        try {
            bytes = FilesKt.readBytes(new File(path));
        } catch (Throwable th) {
            bytes = null;
        }
        this.activity.runOnUiThread(new TaskRunnable(10, this.result, bytes));
    }
}
