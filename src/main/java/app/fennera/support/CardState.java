package app.fennera.support;

import android.content.res.ColorStateList;

/**
 * Corner radius, padding and background of one card. The padding is the maximum elevation, the
 * room the shadow needs.
 */
class CardState {
    private float radius;
    private float padding;
    private ColorStateList backgroundColor;

    float getPadding() {
        return padding;
    }

    float getRadius() {
        return radius;
    }

    ColorStateList getBackgroundColor() {
        return backgroundColor;
    }

    void setBackgroundColor(final ColorStateList backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    void setMaxElevation(final float maxElevation) {
        this.padding = maxElevation;
    }

    /**
     * Only the radius is kept; the padding flags are read from the card when padding is computed.
     */
    void update(final float radius, final boolean useCompatPadding, final boolean preventCornerOverlap) {
        this.radius = radius;
    }
}
