package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies one file's contents to another file, replacing what the target held.
 */
public final class FileCopier {
    private FileCopier() {
    }

    public static void copy(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            Closeables.copy(input, output);
        }
    }
}
