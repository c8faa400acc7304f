package app.fennera.support;

import java.io.Serializable;

/**
 * Two values. Serializable, so it survives Parcel.writeArray and readArray(null).
 */
public class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
