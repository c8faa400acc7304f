package app.fennera.support;

import java.lang.reflect.Array;

final class ArrayUtils2 {
    /**
     * The caller tracks the size and must keep the returned array, because it may be a new one.
     * curSize must not exceed cur.length.
     */
    public static int[] appendInt(int[] cur, int curSize, int element) {
        int[] ret = cur;
        if (curSize + 1 > cur.length) {
            int[] ret2 = new int[growSize(curSize)];
            System.arraycopy(cur, 0, ret2, 0, curSize);
            ret = ret2;
        }
        ret[curSize] = element;
        return ret;
    }

    public static <T> T[] appendObject(T[] cur, int curSize, T element) {
        T[] ret = cur;
        if (curSize + 1 > cur.length) {
            T[] ret2 = (T[]) ((Object[]) Array.newInstance(cur.getClass().getComponentType(), growSize(curSize)));
            System.arraycopy(cur, 0, ret2, 0, curSize);
            ret = ret2;
        }
        ret[curSize] = element;
        return ret;
    }

    /**
     * Sizes up to 4 grow to 8, and larger ones double, so 5 gives 10.
     */
    public static int growSize(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
