/*
 * Maps a value to the key that identifies it.
 */
package app.fennera.support;

public interface KeyExtractor<K, V> {
    K keyOf(V value);
}
