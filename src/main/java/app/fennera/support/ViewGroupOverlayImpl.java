/*
 * Implements ViewGroupImpl by forwarding view and drawable adds and removals to the platform
 * ViewGroupOverlay of a given group.
 */
package app.fennera.support;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

class ViewGroupOverlayImpl implements ViewGroupImpl {
    private final ViewGroupOverlay overlay;

    ViewGroupOverlayImpl(ViewGroup group) {
        // The overlay is fetched once at construction and reused for every later call.
        this.overlay = group.getOverlay();
    }

    @Override
    public void remove(View view) {
        this.overlay.remove(view);
    }

    @Override
    public void removeDrawable(Drawable drawable) {
        this.overlay.remove(drawable);
    }

    @Override
    public void add(View view) {
        this.overlay.add(view);
    }

    @Override
    public void addDrawable(Drawable drawable) {
        this.overlay.add(drawable);
    }
}
