package app.fennera.support;

import android.view.View;

/**
 * A card view as CardViewImpl sees it.
 */
interface CardRef {
    /** The card's CardState. */
    Object getBackingState();

    View getCardView();

    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);
}
