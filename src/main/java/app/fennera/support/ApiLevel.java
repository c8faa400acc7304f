package app.fennera.support;

import android.os.Build;

/**
 * The Java level of the platform, read from the Android API level: API 19 brought Java 7, API 24
 * Java 8.
 */
public final class ApiLevel {

    private ApiLevel() {
    }

    public static boolean isAtLeast(int javaLevel) {
        int level = Build.VERSION.SDK_INT >= 24 ? 8 : Build.VERSION.SDK_INT >= 19 ? 7 : 6;
        return level >= javaLevel;
    }
}
