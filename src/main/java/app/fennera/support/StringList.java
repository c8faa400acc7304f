/*
 * An ArrayList with helpers for building a list while tolerating nulls, adding without duplicates,
 * sorting, and converting to strings. Static factories fill a new list from one value, from
 * varargs or from non-blank strings. addAll ignores a null collection. All sorting goes through
 * sortAndReverse, and sortNatural chooses a case-insensitive order when the first element is a
 * String.
 */
package app.fennera.support;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The cast in getString and the String array of toStringArray fail at run time on other element
 * types.
 */
public class StringList<T> extends ArrayList<T> implements List<T> {
    /**
     * Skips strings that StringUtils treats as empty and returns false for them.
     */
    public static boolean addNonEmpty(StringList dst, String s) {
        if (StringUtils.isNullOrEmpty(s)) {
            return false;
        }
        return dst.add(s);
    }

    public static <E> StringList<E> singleton(E elem) {
        StringList<E> list = new StringList<>();
        list.add(elem);
        return list;
    }

    /**
     * Copies the varargs through the T... constructor, keeping nulls and duplicates.
     */
    public static <T> StringList<T> listOf(T... elems) {
        return new StringList<>(elems);
    }

    /**
     * Gives the same contents as listOf, but adds them to an empty list through addVarargs.
     */
    public static <F> StringList<F> listOfAll(F... elems) {
        StringList<F> list = new StringList<>();
        list.addVarargs(elems);
        return list;
    }

    public static StringList<String> nonBlankOf(String... elems) {
        StringList<String> list = new StringList<>();
        int i = 0;
        int n = elems.length;
        while (i < n) {
            String s = elems[i];
            // Drops strings that StringUtils treats as blank and keeps the others in their order.
            if (!StringUtils.isBlank(s)) {
                list.add(s);
            }
            i++;
        }
        return list;
    }

    public static int sizeOf(Collection list) {
        // A null collection counts as size zero.
        return list == null ? 0 : list.size();
    }

    public static boolean isNullOrEmpty(StringList list) {
        return ArrayUtils.isEmpty(list);
    }

    public void addVarargs(Object... elems) {
        // Wraps the array in a StringList so that addAll can append it as a collection.
        addAll(new StringList(elems));
    }

    @Override
    public boolean addAll(Collection c) {
        // A null collection is ignored and reported as no change, where ArrayList.addAll would
        // throw.
        if (c == null) {
            return false;
        }
        return super.addAll(c);
    }

    public void addNonEmpty(String a) {
        addNonEmpty(this, a);
    }

    /**
     * Uses contains, so matching is by equals and each call scans the whole list. The cast is
     * unchecked.
     */
    public void addIfAbsent(Object a) {
        if (!contains(a)) {
            add((T) a);
        }
    }

    /**
     * Also skips duplicates within a, because each element is checked against the list as it
     * grows. A null or empty a leaves this list unchanged.
     */
    public void addAllDistinct(StringList<T> a) {
        if (!isNullOrEmpty(a)) {
            int i = 0;
            int N = a.size();
            while (i < N) {
                addIfAbsent(a.get(i));
                i++;
            }
        }
    }

    public T first() {
        // Returns null when the list is empty, so a null result can also mean the first element is
        // null.
        if (size() == 0) {
            return null;
        }
        return get(0);
    }

    public String getString(int index) {
        return (String) get(index);
    }

    public void reverse() {
        Collections.reverse(this);
    }

    public void sortNatural() {
        // Only the first element decides the order. When it is a String, all the other elements
        // must be strings as well.
        if (first() instanceof String) {
            sortWith(String.CASE_INSENSITIVE_ORDER);
        } else {
            sortWith(null);
        }
    }

    public void sortWith(Comparator c) {
        sortAndReverse(c, false);
    }

    /**
     * Sorts stably by c, or by natural order when c is null, then reverses the list if asked,
     * giving a descending order.
     */
    @AutoreleasePool
    public void sortAndReverse(Comparator c, boolean reverse) {
        Collections.sort(this, c);
        if (reverse) {
            reverse();
        }
    }

    public StringList() {
    }

    public StringList(int initialSize) {
        super(initialSize);
    }

    public StringList(T... elems) {
        // Sizes the backing array to the element count before adding.
        this(elems.length);
        for (T elem : elems) {
            add(elem);
        }
    }

    public StringList(Collection c) {
        super(c);
    }

    public String[] toStringArray() {
        // A correctly sized array lets toArray fill it in place and return that array.
        return toArray(new String[size()]);
    }
}
