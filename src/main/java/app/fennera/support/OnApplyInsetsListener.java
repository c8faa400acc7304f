package app.fennera.support;

import android.view.View;

/**
 * Listener for applying window insets to a view.
 */
public interface OnApplyInsetsListener
{
    /**
     * Returns the insets to pass on. WindowInsets here resolves to the type in this package.
     */
    WindowInsets onApplyWindowInsets(View v, WindowInsets insets);
}
