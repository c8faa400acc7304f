package app.fennera.support;

import android.view.View;

/**
 * Told when a view's animation starts, ends or is cancelled.
 */
public interface ViewAnimationListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);

    void onAnimationCancel(View view);
}
