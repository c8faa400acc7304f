package app.fennera.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

/**
 * The overlay of a host view for the pre-API-18 path. Every release this app runs on (minSdk 21)
 * has the platform overlay, so that one is used.
 */
class OverlayHost {
    final ViewGroupOverlay overlayViewGroup;

    OverlayHost(Context context, ViewGroup hostView, View requestingView) {
        this.overlayViewGroup = hostView.getOverlay();
    }

    static OverlayHost createFrom(ViewGroup viewGroup) {
        return new GroupOverlay(viewGroup.getContext(), viewGroup, viewGroup);
    }

    public void addDrawable(Drawable drawable) {
        overlayViewGroup.add(drawable);
    }

    public void removeDrawable(Drawable drawable) {
        overlayViewGroup.remove(drawable);
    }
}
