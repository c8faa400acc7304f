package app.fennera.support;

/**
 * Hears about data the drawer activity loads for its fragments.
 */
public interface DataListener {
    void onDataReceived(ResponseData data);

    void onDataLoading();
}
