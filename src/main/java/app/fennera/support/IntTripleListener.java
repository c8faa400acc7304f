/*
 * Single-method callback that receives three int values when they change.
 */
package app.fennera.support;

public interface IntTripleListener {
    void onValuesChanged(int first, int second, int third);
}
