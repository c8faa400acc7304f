/*
 * Picks, by SDK level 18, between platform ViewGroup calls and fallback helpers for overlays and
 * layout suppression, so callers never check the version themselves.
 */
package app.fennera.support;

import android.os.Build;
import android.view.ViewGroup;

class ViewGroupUtils {

  static ViewGroupImpl createViewGroupImpl(ViewGroup viewGroup) {
    if (Build.VERSION.SDK_INT >= 18) {
      return new ViewGroupOverlayImpl(viewGroup);
    } else {
      return GroupOverlay.wrap(viewGroup);
    }
  }

  static void suppressLayout(ViewGroup viewGroup, boolean suppress) {
    if (Build.VERSION.SDK_INT >= 18) {
      viewGroup.suppressLayout(suppress);
    } else {
      ViewGroupUtilsBase.suppressLayout(viewGroup, suppress);
    }
  }

}
