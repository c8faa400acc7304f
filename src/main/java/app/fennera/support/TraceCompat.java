/*
 * Wraps systrace section markers and calls android.os.Trace only on API 18 or later. Callers pair
 * each beginSection with an endSection.
 */
package app.fennera.support;

import android.os.Build;
import android.os.Trace;

public final class TraceCompat {

    public static void beginSection(String sectionName) {
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.beginSection(sectionName);
        }
    }

    public static void endSection() {
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.endSection();
        }
    }
}
