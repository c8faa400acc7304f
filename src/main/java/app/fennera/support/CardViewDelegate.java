/*
 * Implements CardViewImpl by keeping padding, radius, background color and max elevation in a
 * CardState taken from each card's backing state, while elevation is read from and written to the
 * card's view directly. Changing the radius updates the CardState and then recomputes the shadow
 * padding, which is zero unless the card uses compat padding.
 */
package app.fennera.support;

import android.content.res.ColorStateList;

class CardViewDelegate implements CardViewImpl {
    /**
     * Casts the card's backing state, so a card whose backing state is not a CardState makes this
     * throw ClassCastException.
     */
    private CardState getCardState(final CardRef card) {
        return (CardState) card.getBackingState();
    }

    @Override
    public float getPadding(final CardRef card) {
        return getCardState(card).getPadding();
    }

    @Override
    public float getRadius(final CardRef card) {
        return getCardState(card).getRadius();
    }

    @Override
    public float getMinHeight(final CardRef card) {
        // Leaves room for the padding on both sides, so a padding of 8 gives a minimum height of
        // 16.
        return getPadding(card) * 2f;
    }

    @Override
    public float getMinWidth(final CardRef card) {
        return getPadding(card) * 2f;
    }

    @Override
    public float getElevation(final CardRef card) {
        return card.getCardView().getElevation();
    }

    @Override
    public void initialize(final CardRef card) {
        // Re-applies the current radius so that the state and the shadow padding match the card's
        // compat-padding and corner-overlap flags.
        updateRadius(card, getRadius(card));
    }

    @Override
    public void initializeSafe(final CardRef card) {
        updateRadius(card, getRadius(card));
    }

    @Override
    public void onInitialize() {
    }

    @Override
    public ColorStateList getBackgroundColor(final CardRef card) {
        return getCardState(card).getBackgroundColor();
    }

    @Override
    public void setBackgroundColor(final CardRef card, final ColorStateList color) {
        getCardState(card).setBackgroundColor(color);
    }

    @Override
    public void setElevation(final CardRef card, final float elevation) {
        card.getCardView().setElevation(elevation);
    }

    public void updatePadding(final CardRef card) {
        if (!card.getUseCompatPadding()) {
            card.setShadowPadding(0, 0, 0, 0);
            return;
        }

        final float radius = getRadius(card);
        final float addPadding = getPadding(card);

        // Math.ceil rounds fractional shadow insets up to whole pixels, so 3.2 becomes 4. The
        // horizontal value is used for left and right and the vertical value for top and bottom.
        final int hPadding = (int) Math.ceil(ShadowMath.horizontalPadding(radius, addPadding, card.getPreventCornerOverlap()));
        final int vPadding = (int) Math.ceil(ShadowMath.verticalPadding(radius, addPadding, card.getPreventCornerOverlap()));

        card.setShadowPadding(hPadding, vPadding, hPadding, vPadding);
    }

    @Override
    public void setMaxElevation(final CardRef card, final float maxElevation) {
        getCardState(card).setMaxElevation(maxElevation);
    }

    @Override
    public void updateRadius(final CardRef card, final float radius) {
        getCardState(card).update(radius, card.getUseCompatPadding(), card.getPreventCornerOverlap());

        updatePadding(card);
    }
}
