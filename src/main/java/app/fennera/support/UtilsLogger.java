/*
 * Sends messages and exceptions to the Android log under one tag; String.valueOf prints a null
 * message as "null".
 */
package app.fennera.support;

import android.util.Log;

/**
 * The Logger backend: writes to android.util.Log.
 */
public class UtilsLogger {

    private static final String TAG = "Fennera";

    public void log(int priority, String message) {
        Log.println(priority, TAG, String.valueOf(message));
    }

    public void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
