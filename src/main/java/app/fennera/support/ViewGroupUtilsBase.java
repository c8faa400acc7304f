package app.fennera.support;

import android.view.ViewGroup;

/**
 * Releases before API 18 cannot suppress layout, so layout goes on as usual there. (This app's
 * minSdk is 21, so this path is not taken.)
 */
class ViewGroupUtilsBase {
    static void suppressLayout(ViewGroup viewGroup, boolean suppress) {
    }
}
