/*
 * Reads and writes a username as the whole contents of username.txt in the app's private files
 * directory. On read, a missing file or an I/O error gives an empty string, and errors are logged.
 * Each write replaces the file.
 */
package app.fennera.support;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UserNameStore {
    public static String readUsername(Activity activity) {
        File usernameFile = new File(activity.getFilesDir() + "//username.txt");
        // Checking first lets a missing file return an empty string without going through the
        // exception path.
        if (!usernameFile.exists()) {
            return "";
        }

        FileInputStream inputStream = null;
        try {
            inputStream = activity.openFileInput("username.txt");
            // The buffer is sized from the file length measured just above.
            byte[] username = new byte[(int) usernameFile.length()];
            inputStream.read(username);
            return new String(username);
        } catch (IOException e) {
            Logger.logException(e);
            return "";
        } finally {
            // Closing in finally covers both the success path and the error path.
            IoUtils.closeQuietly(inputStream);
        }
    }

    public static void writeUsername(Activity activity, String username) {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE overwrites any earlier username instead of appending to it.
            outputStream = activity.openFileOutput("username.txt", Context.MODE_PRIVATE);
            outputStream.write(username.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }
}
