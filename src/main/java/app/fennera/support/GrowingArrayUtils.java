/*
 * Appends to arrays whose logical size is tracked apart from their length, copying into a larger
 * array only when the current one is full. Callers must keep the returned array because it may be
 * a new one. growSize gives 8 for sizes up to 4 and doubles beyond that, so size 8 grows to 16.
 */
package app.fennera.support;

import java.lang.reflect.Array;

final class GrowingArrayUtils {
    public static int[] appendInt(int[] cur, int curSize, int element) {
        int[] result = cur;
        if (curSize + 1 > cur.length) {
            int[] grown = new int[growSize(curSize)];
            System.arraycopy(cur, 0, grown, 0, curSize);
            result = grown;
        }
        result[curSize] = element;
        return result;
    }

    public static <T> T[] appendObject(T[] cur, int curSize, T element) {
        T[] result = cur;
        if (curSize + 1 > cur.length) {
            // Creating the array with the runtime component type keeps, for example, a String[] a
            // String[] after growth.
            T[] grown = (T[]) Array.newInstance(cur.getClass().getComponentType(), growSize(curSize));
            System.arraycopy(cur, 0, grown, 0, curSize);
            result = grown;
        }
        result[curSize] = element;
        return result;
    }

    public static int growSize(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
