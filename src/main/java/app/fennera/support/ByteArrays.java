/*
 * Checks whether a byte array holds another array's bytes starting at a given offset, or at zero.
 */
package app.fennera.support;

public final class ByteArrays {
    public static boolean startsWith(byte[] a, byte[] b) {
        return startsWithAt(a, b, 0);
    }

    public static boolean startsWithAt(byte[] a, byte[] b, int pos) {
        // A null source array gives false instead of a match.
        if (a == null) {
            return false;
        }
        int len = b.length;
        if (a.length < pos + len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[i + pos] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
