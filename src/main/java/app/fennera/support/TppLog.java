/*
 * Writes debug and error logs under tags prefixed with TPP-, each gated by isLoggingEnabled. The
 * report methods wrap a message in a Throwable so that it is logged with a stack trace.
 */
package app.fennera.support;

import android.util.Log;

public final class TppLog {
    public static void logMessage(final String message) {
        logDebug("Misc", message);
    }

    public static void logDebug(final String category, final String message) {
        if (isLoggingEnabled()) {
            Log.d("TPP-" + category, message + "");
        }
    }

    public static void logError(final String category, final Throwable err) {
        if (isLoggingEnabled()) {
            Log.e("TPP-" + category + "-StackTrace", err.getMessage(), err);
        }
    }

    public static void logException(final Throwable err) {
        if (isLoggingEnabled()) {
            Log.e("TPP-StackTrace", err.getMessage(), err);
        }
    }

    public static void reportError(final String message) {
        logException(new Throwable(message));
    }

    public static void reportUnexpectedAction() {
        reportError("Unexpected action");
    }

    public static void reportUnexpectedActionId(final int actionId) {
        reportError("Unexpected actionId " + actionId);
    }

    private static boolean isLoggingEnabled() {
        // Because this returns false, every method here is a no-op, except that the report methods
        // still build a Throwable.
        return false;
    }
}
