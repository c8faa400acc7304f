/*
 * Keeps SafeIterableMap's linked nodes and adds a HashMap from key to node, so lookups, contains
 * and putIfAbsent find a node by hash. Every insert and remove updates both structures.
 */
package app.fennera.support;

import java.util.HashMap;
import java.util.Map;

public class CacheMap<K, V> extends SafeIterableMap<K, V> {
    private HashMap<K, Node<K, V>> entries = new HashMap();

    @Override
    protected Node<K, V> getNode(K k) {
        return this.entries.get(k);
    }

    public boolean contains(K key) {
        return this.entries.containsKey(key);
    }

    @Override
    public V putIfAbsent(K key, V v) {
        Node<K, V> current = this.getNode(key);
        if(current != null) {
            return current.value;
        } else {
            this.entries.put(key, this.putLast(key, v));
            return null;
        }
    }

    @Override
    public V remove(K key) {
        V result = super.remove(key);
        this.entries.remove(key);
        return result;
    }

    public Map.Entry<K, V> getMapEntry(K key) {
        // Returns the stored node's prev link rather than the key's own node, or null when the key
        // is absent.
        return this.contains(key) ? this.entries.get(key).prev : null;
    }
}
