package app.fennera.support;

import android.view.View;

/**
 * Told when a view's animation starts, ends or is cancelled.
 */
public interface ViewAnimationListener {
    void onAnimationStart2(View view);

    void onAnimationEnd2(View view);

    void onAnimationCancel2(View view);
}
