/*
 * Insertion-ordered map kept as a doubly linked list of Nodes with linear key lookup, whose
 * iterators survive removals made while they run. Every iterator handed out is registered in a
 * weak map. remove notifies each live iterator about the node before unlinking it, so each can
 * move its position off that node. Entries are immutable, and adding goes through putIfAbsent,
 * which appends at the tail.
 */
package app.fennera.support;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>>{

    /**
     * First entry; together with tail it is null exactly when the map is empty.
     */
    Node<K, V> head;

    private Node<K, V> tail;

    /**
     * Only the keys matter here; weak keys let iterators that are no longer referenced be
     * collected and stop receiving removal notices.
     */
    private WeakHashMap<SupportRemove<K, V>, Boolean> iterators =
            new WeakHashMap<>();

    private int size = 0;

    /**
     * Scans from the head comparing with the stored key's equals, so each lookup costs time
     * proportional to size; returns null when the key is absent.
     */
    protected Node<K, V> getNode(K k) {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    public Map.Entry<K, V> eldest() {
        return head;
    }

    /**
     * Unlike iterator(), this one reads head only on its first next, so entries present at that
     * moment are included even if added after creation.
     */
    public SafeIterableMap<K, V>.ForwardIterator forwardIterator() {
        ForwardIterator forwardIterator = new ForwardIterator();
        iterators.put(forwardIterator, false);
        return forwardIterator;
    }

    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> descendingIterator = new DescendingIterator<>(tail, head);
        iterators.put(descendingIterator, false);
        return descendingIterator;
    }

    public Map.Entry<K, V> newest() {
        return tail;
    }

    /**
     * Entries are compared pairwise in insertion order, so maps holding a=1,b=2 and b=2,a=1 are
     * not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        if (size() != map.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        if (iterator1.hasNext() || iterator2.hasNext()) {
            return false;
        }
        return true;
    }

    /**
     * Appends without checking for the key; callers must check first, as putIfAbsent does.
     */
    protected Node<K, V> putLast(K key, V v) {
        Node<K, V> newNode = new Node<K, V>(key, v);
        size++;
        if (tail == null) {
            head = newNode;
            tail = newNode;
            return newNode;
        }

        tail.next = newNode;
        newNode.prev = tail;
        tail = newNode;
        return newNode;
    }

    /**
     * Returns the existing value and keeps its position, or appends and returns null. For example,
     * putIfAbsent("a",1) then putIfAbsent("a",2) returns 1, and "a" still maps to 1.
     */
    public V putIfAbsent(K k, V v) {
        Node<K, V> current = getNode(k);
        if (current != null) {
            return current.value;
        }
        putLast(k, v);
        return null;
    }

    public V remove(K k) {
        Node<K, V> toRemove = getNode(k);
        if (toRemove == null) {
            return null;
        }
        size--;

        // Iterators are told before the links are cut, because they step off the removed node by
        // following its prev and next pointers.
        if (!iterators.isEmpty()) {
            for (SupportRemove<K, V> iter : iterators.keySet()) {
                iter.onNodeRemoved(toRemove);
            }
        }

        if (toRemove.prev != null) {
            toRemove.prev.next = toRemove.next;
        } else {
            head = toRemove.next;
        }

        if (toRemove.next != null) {
            toRemove.next.prev = toRemove.prev;
        } else {
            tail = toRemove.prev;
        }

        toRemove.next = null;
        toRemove.prev = null;

        return toRemove.value;
    }

    /**
     * A sum of entry hashes ignores order, so maps that equals accepts still hash alike.
     */
    @Override
    public int hashCode() {
        int h = 0;
        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            h += i.next().hashCode();
        }
        return h;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> ascendingIterator = new AscendingIterator<>(head, tail);
        iterators.put(ascendingIterator, false);
        return ascendingIterator;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            b.append(it.next().toString());
            if (it.hasNext()) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Implemented by the iterators so remove can shift their position.
     */
    interface SupportRemove<K, V> {
        void onNodeRemoved(Node<K, V> node);
    }

    /**
     * Entry with a final key and value; setValue always throws, so a value changes only by
     * removing the key and adding it again at the tail.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> next;
        Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey() {
            return this.key;
        }

        @Override
        public V getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public V setValue(V obj) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Starts before the head, with started true, and then follows next links, with no fixed end
     * bound.
     */
    private class ForwardIterator implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V> {
        private Node<K, V> current;
        private boolean started = true;

        ForwardIterator() { }

        /**
         * When the current node is removed, the iterator steps back to the node's predecessor so
         * the following next lands on its successor. For A,B,C with current B, removing B sets
         * current to A, and next returns C. With no predecessor it returns to the start state and
         * re-reads head.
         */
        @Override
        public void onNodeRemoved(Node<K, V> node) {
            if (node == current) {
                this.current = this.current.prev;
                this.started = this.current == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (this.started) {
                this.started = false;
                this.current = head;
            } else {
                Node node;
                if (this.current != null) {
                    node = this.current.next;
                }
                else {
                    node = null;
                }
                this.current = node;
            }
            return this.current;
        }

        @Override
        public boolean hasNext() {
            if (this.started) {
                if (head != null) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                if (this.current == null || this.current.next == null) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }
    }

    /**
     * Head-to-tail walk bounded by the tail captured at creation, so entries appended later are
     * not reached.
     */
    static class AscendingIterator<K, V> extends BaseIterator<K, V> {
        AscendingIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Mirror of the ascending walk: forward follows prev, running from the creation-time tail down
     * to the head.
     */
    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {
        DescendingIterator(Node<K, V> end, Node<K, V> start) {
            super(end, start);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * The cursor is the next entry to return and end is the last one allowed; subclasses only
     * choose which link counts as forward.
     */
    private static abstract class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V> {
        Node<K, V> end;
        Node<K, V> cursor;

        abstract Node<K, V> backward(Node<K, V> node);

        abstract Node<K, V> forward(Node<K, V> node);

        BaseIterator(Node<K, V> start, Node<K, V> end) {
            this.end = end;
            this.cursor = start;
        }

        private Node<K, V> nextNode() {
            // Reaching the bound ends the walk; a null end means removals have emptied the
            // remaining range.
            if (this.cursor == this.end || this.end == null) {
                return null;
            }
            return forward(this.cursor);
        }

        /**
         * If the removed node is both cursor and end, both are cleared. Otherwise a removed end
         * moves back one step and a removed cursor moves forward within the bound. For example,
         * ascending over A,B,C with cursor A, removing C moves end to B, and the walk stops after
         * B.
         */
        @Override
        public void onNodeRemoved(Node<K, V> node) {
            if (this.end == node && node == this.cursor) {
                this.end = null;
                this.cursor = null;
            }
            if (this.end == node) {
                this.end = backward(this.end);
            }
            if (this.cursor == node) {
                this.cursor = nextNode();
            }
        }

        @Override
        public boolean hasNext() {
            return this.cursor != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Map.Entry result = this.cursor;
            this.cursor = nextNode();
            return result;
        }
    }
}
