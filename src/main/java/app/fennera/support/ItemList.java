package app.fennera.support;

import java.util.Arrays;
import java.util.Collection;

/**
 * The list type of the app's screens: a StringList with an extra constructor for the Object[]
 * that Parcel.readArray returns.
 */
public class ItemList<T> extends StringList<T> {
    public ItemList() {
    }

    public ItemList(int initialSize) {
        super(initialSize);
    }

    public ItemList(Collection c) {
        super(c);
    }

    public ItemList(Object[] elems) {
        super(Arrays.asList(elems));
    }
}
