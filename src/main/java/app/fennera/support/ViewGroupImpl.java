package app.fennera.support;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An overlay over a ViewGroup: views and drawables added here are drawn above its content.
 */
interface ViewGroupImpl {
    void add(View view);

    void remove(View view);

    void addDrawable(Drawable drawable);

    void removeDrawable(Drawable drawable);
}
