/*
 * A HashMap that groups values into StringList buckets by a key extracted from each value,
 * creating each bucket the first time its key is seen. groupBy and groupInto pass every value
 * through addToGroup, and the instance method addItem also uses addToGroup on this map.
 */
package app.fennera.support;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class GroupingMap<K, V> extends HashMap<K, V> {
    public GroupingMap() {
        super();
    }

    public GroupingMap(final int size) {
        super(size);
    }

    public static <K, V> GroupingMap<K, StringList<V>> groupBy(final Collection<V> list, final KeyExtractor<K, ? super V> extractor) {
        if (ArrayUtils.isEmpty(list)) {
            return new GroupingMap<K, StringList<V>>(0);
        }
        else {
            final GroupingMap<K, StringList<V>> result = new GroupingMap<K, StringList<V>>();
            groupInto(list, extractor, result);
            return result;
        }
    }

    public static <K, V> void groupInto(final Collection<V> list, final KeyExtractor<K, ? super V> extractor, final Map<K, StringList<V>> result) {
        for (final V value : list) {
            addToGroup(result, extractor.keyOf(value), value);
        }
    }

    /**
     * Duplicate values are kept. The result is the bucket size after adding, so adding a third
     * value under key a returns 3.
     */
    public static <K, E> int addToGroup(final Map<K, StringList<E>> map, final K key, final E value) {
        StringList<E> group = map.get(key);

        if (group == null) {
            group = new StringList<E>();
            map.put(key, group);
        }

        group.add(value);

        return group.size();
    }

    public StringList<K> keyList() {
        final Set<K> keys = this.keySet();
        return new StringList<K>(keys);
    }

    public V valueOr(final K key, final V emptyValue) {
        final V result = this.get(key);

        // A key mapped to null and a missing key both yield emptyValue.
        if (result == null)
            return emptyValue;
        else
            return result;
    }

    public <E> int addItem(final K key, final E value) {
        // The raw cast lets addToGroup work on this map; any existing value that is not a
        // StringList makes it throw ClassCastException.
        return addToGroup((Map) this, key, value);
    }
}
