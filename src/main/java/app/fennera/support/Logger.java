package app.fennera.support;

import android.util.Log;

/**
 * Logging of the support code. Messages go to the backend set by setLogger and are dropped until
 * one is set.
 */
public final class Logger {

    private static UtilsLogger logger;

    private Logger() {
    }

    public static void setLogger(UtilsLogger backend) {
        logger = backend;
    }

    public static void logDebug(String message) {
        log(Log.DEBUG, message);
    }

    public static void logInfo(String message) {
        log(Log.INFO, message);
    }

    public static void warn(String message) {
        log(Log.WARN, message);
    }

    public static void logError(String message) {
        log(Log.ERROR, message);
    }

    public static void logException(Throwable t) {
        if (logger != null) {
            logger.logException(t);
        }
    }

    private static void log(int priority, String message) {
        if (logger != null) {
            logger.log(priority, message);
        }
    }

    /**
     * The innermost stack frame whose class is neither Logger nor one of the given classes.
     */
    public static StackTraceElement callerElement(StringList excludedClasses) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(Logger.class.getName()) && !isExcluded(className, excludedClasses)) {
                return element;
            }
        }
        return null;
    }

    private static boolean isExcluded(String className, StringList excludedClasses) {
        for (Object excluded : excludedClasses) {
            if (excluded instanceof Class && ((Class) excluded).getName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
