package app.fennera.support;

import android.view.View;

/**
 * Told on every frame of a view's animation.
 */
public interface ViewUpdateListener {
    void onUpdate(View view);
}
