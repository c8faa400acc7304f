/*
 * Provides null-tolerant equality and varargs hashing, using java.util.Objects from API level 19
 * (KITKAT) on, and an equivalent hand-written check or Arrays.hashCode below that level.
 */
package app.fennera.support;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class ObjectsCompat {
    public static boolean equalsCompat(final Object a, final Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return Objects.equals(a, b);
        else
            return (a == b) || (a != null && a.equals(b));
    }

    public static int hashCompat(final Object... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return Objects.hash(values);
        else
            return Arrays.hashCode(values);
    }
}
