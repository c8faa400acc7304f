/*
 * Receives freshly loaded ResponseData and can be asked to load it again.
 */
package app.fennera.support;

public interface RefreshListener {
    void onDataRefreshed(ResponseData data);

    void refresh();
}
