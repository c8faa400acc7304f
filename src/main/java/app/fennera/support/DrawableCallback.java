/*
 * Callback pair notified when a Drawable is hidden or shown.
 */
package app.fennera.support;

import android.graphics.drawable.Drawable;

interface DrawableCallback {

    void onDrawableHidden(Drawable drawable);
    void onDrawableShown(Drawable drawable);
}
