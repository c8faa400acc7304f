/*
 * Deletes the app's files directory tree, including the directory itself, and reads a whole input
 * stream into a byte array.
 */
package app.fennera.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    public static boolean clearAppFiles(final Context context) {
        return deleteRecursively(context.getFilesDir());
    }

    private static boolean deleteRecursively(final File file) {
        // listFiles returns null for a plain file or for a directory that cannot be listed, so
        // such an entry is deleted directly.
        final File[] files = file.listFiles();
        if (files == null) {
            return file.delete();
        }

        boolean success = true;
        for (int i = 0; i < files.length; i++) {
            // Keeps going after a failed child so that as much as possible is removed; the
            // directory itself can only be deleted once it is empty.
            if (!deleteRecursively(files[i]))
                success = false;
        }

        return file.delete() && success;
    }

    public static byte[] readAllBytes(final InputStream input) throws IOException {
        final int size = 65536;

        final ByteArrayOutputStream output = new ByteArrayOutputStream(size);

        int n = 0;
        final byte[] buffer = new byte[size];
        // Stops when read returns 0 or -1. The stream is not closed here, so the caller still owns
        // it.
        while ((n = input.read(buffer)) > 0)
            output.write(buffer, 0, n);

        return output.toByteArray();
    }
}
