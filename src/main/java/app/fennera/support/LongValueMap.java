/*
 * A GroupingMap whose values are Long; it adds no members of its own.
 */
package app.fennera.support;

public class LongValueMap<K> extends GroupingMap<K, Long> {
}
