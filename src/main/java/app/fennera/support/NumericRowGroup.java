package app.fennera.support;

import java.util.ArrayList;

/**
 * The readings of one row of a NumericSet.
 */
public class NumericRowGroup {
    private ArrayList<NumericItem> numerics = new ArrayList<NumericItem>();

    public ArrayList<NumericItem> getNumerics() {
        return numerics;
    }

    public boolean hasData() {
        return !numerics.isEmpty();
    }
}
